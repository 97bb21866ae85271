/*
 * Drives the countdown view inside a Robolectric activity, building each item from JSON configs
 * and advancing the main looper's clock so that its delayed updates run. The tests check which of
 * the timer frame, the banner and the web view are shown. They also check the digits and labels,
 * the header's style and translation, the banner image's loading and sizing, and the item handed
 * to a tap listener. Translations and Glide are process-wide state, so both are reset after every
 * test.
 */
package com.qualaro.robin.kotlin.customWidget.countdown

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.LinearLayout
import app.model.data.DynamicObject
import app.model.data.Widget
import com.bumptech.glide.Glide
import com.qualaro.utils.TranslationUtils
import com.qualaro.widget.CustomFrameLayoutAspectRatio
import com.qualaro.widget.other.AspectRatioImageView
import com.qualaro.widget.other.FontTextView
import com.trimesecosmetics.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CountdownTimerViewTest {
    /**
     * Built anew for each test, since JUnit creates a fresh test instance per method; every view
     * under test is shown in it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        // translations lives on a shared object, so a map set by one test would otherwise carry
        // into the next.
        TranslationUtils.translations = emptyMap()
        // Drops Glide's process-wide instance so that an image request from one test can't
        // complete in another.
        Glide.tearDown()
    }

    /**
     * Formats a time the given milliseconds from now; the milliseconds are truncated, so up to a
     * second of the offset is lost.
     */
    private fun endIn(millis: Long) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis() + millis)

    /**
     * By default the image url is empty and the data aspect ratio is "2"; the title style is
     * always 20, bold and red.
     */
    private fun dynamicObject(config: JSONObject, imageUrl: String = "", aspectRatio: String = "2") =
        DynamicObject().apply {
            this.imageUrl = imageUrl
            widget = Widget().apply {
                addOnConfig = config
                title = JSONObject().put("fontSize", "20").put("fontType", "bold").put("textColor", "#FF0000")
                dataJSONArray = JSONArray().put(JSONObject().put("imageUrl", imageUrl).put("aspectRatio", aspectRatio))
            }
        }

    /**
     * Each call replaces the activity's content and so detaches the view shown before it; later
     * steps use this to take a view off the screen.
     */
    private fun show(vararg objects: DynamicObject): CountdownTimerView {
        val view = CountdownTimerView(activity, objects.toList())
        activity.setContentView(view)
        return view
    }

    /**
     * Advances the paused main looper's clock and runs every message due by then, including
     * delayed ones.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun View.text(id: Int) = findViewById<FontTextView>(id).text.toString()

    @Test
    fun countdownShowsTimeLeftAndHidesDayColumnUnderADay() {
        // 2 d 3 h 4 m plus 30 s ahead: the spare half minute keeps the minute digit at 4 through
        // truncation and 1.8 s of idling, so days read 0 2, hours 0 3 and minutes 0 4.
        val view = show(dynamicObject(JSONObject().put("end_time", endIn(((2 * 24 + 3) * 60 + 4) * 60_000L + 30_000))))
        idle(1800)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.countdown_frame).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.bannerView).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.days_view).visibility)
        assertEquals(listOf("0", "2", "0", "3", "0", "4"),
            listOf(R.id.days_prefix, R.id.days_suffix, R.id.hrs_prefix, R.id.hrs_suffix, R.id.min_prefix, R.id.min_suffix)
                .map { view.text(it) })

        // Five hours ahead leaves no whole day, so the day column and the spacer beside it are
        // expected to be gone.
        val underADay = show(dynamicObject(JSONObject().put("end_time", endIn(5 * 3600_000L))))
        idle(1000)
        assertEquals(View.GONE, underADay.findViewById<View>(R.id.days_view).visibility)
        assertEquals(View.GONE, underADay.findViewById<View>(R.id.space_two).visibility)
        // The row's weight sum is expected to shrink to this value once the day column is gone.
        assertEquals(13f, underADay.findViewById<LinearLayout>(R.id.parent_view).weightSum)

        // Off the screen the first view stops ticking, and it starts again once it is back.
        val banner = view.findViewById<View>(R.id.bannerView).apply { visibility = View.VISIBLE }
        // The show above detached the first view, so the banner made visible by hand stays visible
        // through two seconds of idling.
        idle(2000)
        assertEquals(View.VISIBLE, banner.visibility)
        activity.setContentView(view)
        idle(1000)
        // Once reattached, the view updates again and its countdown, which is still running, hides
        // the banner within a second.
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun bannerReplacesTimerWithoutEndTimeAndAfterTheEnd() {
        // Without an end_time in the config, the banner is expected in place of the timer.
        val noEnd = show(dynamicObject(JSONObject()))
        idle(1000)
        val past = show(dynamicObject(JSONObject().put("end_time", endIn(-60_000))))
        // The ended countdown is expected to have switched to the banner within three seconds of
        // idling.
        idle(3000)
        for (view in listOf(noEnd, past)) {
            assertEquals(View.GONE, view.findViewById<View>(R.id.countdown_frame).visibility)
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.bannerView).visibility)
        }
        // Once the end has passed, the ticking stops: nothing hides the frame again.
        past.findViewById<View>(R.id.countdown_frame).visibility = View.VISIBLE
        idle(3000)
        assertEquals(View.VISIBLE, past.findViewById<View>(R.id.countdown_frame).visibility)
    }

    @Test
    fun headerShowsStyledNameOrItsTranslation() {
        val header = show(dynamicObject(JSONObject().put("name", "Sale ends"))).findViewById<FontTextView>(R.id.header_label)
        assertEquals("Sale ends", header.text.toString())
        // The title's fontSize string is expected to be read in sp, so the size in pixels is 20
        // times scaledDensity.
        assertEquals(20f * activity.resources.displayMetrics.scaledDensity, header.textSize)
        assertTrue(header.typeface.isBold)
        assertEquals(Color.RED, header.currentTextColor)

        // Set before show, because the header is checked with no idling, so its text must be set
        // while the view is built; translate_key selects the entry that replaces the name.
        TranslationUtils.translations = mapOf("sale" to "Fin des soldes")
        val translated = show(dynamicObject(JSONObject().put("name", "Sale ends").put("translate_key", "sale")))
        assertEquals("Fin des soldes", translated.text(R.id.header_label))
    }

    @Test
    fun unitLabelsComeFromResourcesOrTranslations() {
        val labels = listOf(R.id.days_label, R.id.hrs_label, R.id.min_label, R.id.sec_label)
        val plain = show(dynamicObject(JSONObject()))
        assertEquals(listOf("Days", "Hours", "Minutes", "Seconds"), labels.map { plain.text(it) })

        // Only the days and seconds keys are present, so hours and minutes keep their resource
        // text and each label falls back on its own.
        TranslationUtils.translations = mapOf("countdown_timer_label_days" to "Jours", "countdown_timer_label_seconds" to "Secondes")
        val translated = show(dynamicObject(JSONObject()))
        assertEquals(listOf("Jours", "Hours", "Minutes", "Secondes"), labels.map { translated.text(it) })
    }

    @Test
    fun bannerImageLoadsAfterDefaultImageWithRatioAndPadding() {
        val file = File.createTempFile("banner", ".png")
        // A 30 by 20 solid blue PNG in a temp file gives Glide a local image whose pixels can be
        // checked.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(file))
        // Giving the data entry ratio "4" and the object ratio 2.0 different values lets the
        // checks below show which view reads which.
        val item = dynamicObject(JSONObject().put("padding", 8), file.path, "4").apply { aspectRatio = 2.0 }
        val view = show(item)
        val image = view.findViewById<AspectRatioImageView>(R.id.timer_banner)
        val placeholder = image.drawable
        // Until the load finishes, the image shows the default_image resource that ScreenUtils
        // names.
        assertEquals(R.drawable.default_image, shadowOf(placeholder as BitmapDrawable).createdFromResId)
        var waited = 0
        // Glide decodes off the main thread and delivers the result on the main looper, so this
        // alternates looper time with real sleeps, for at most 500 rounds, until the drawable
        // changes.
        while (image.drawable === placeholder && waited++ < 500) {
            idle(20)
            Thread.sleep(10)
        }
        // The loaded result is a TransitionDrawable whose last layer holds the decoded bitmap; its
        // centre pixel shows that the blue file was loaded.
        val loaded = image.drawable as TransitionDrawable
        val bitmap = (loaded.getDrawable(loaded.numberOfLayers - 1) as BitmapDrawable).bitmap
        assertEquals(Color.BLUE, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))

        val frame = view.findViewById<CustomFrameLayoutAspectRatio>(R.id.countdown_frame)
        val exactly400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)
        // Measured directly at an exact 400 px width: 400 / 4 gives the frame 100 px, and 400 /
        // 2.0 gives the image 200 px.
        frame.measure(exactly400, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        image.measure(exactly400, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertEquals(100, frame.measuredHeight)
        assertEquals(200, image.measuredHeight)
        // Both views are expected to get 16 dp of bottom padding, rounded to pixels, from config
        // padding 8.
        val padding = Math.round(16 * activity.resources.displayMetrics.density)
        assertEquals(padding, frame.paddingBottom)
        assertEquals(padding, image.paddingBottom)
    }

    @Test
    fun overlayTemplateLoadsIntoWebView() {
        val html = "<p>Ends soon</p>"
        val webView = show(dynamicObject(JSONObject().put("overlay_template", html))).findViewById<WebView>(R.id.webviewBanner)
        assertEquals(View.VISIBLE, webView.visibility)
        // Robolectric's shadow records the last data passed to loadData, and the template is
        // expected to arrive unchanged.
        assertEquals(html, shadowOf(webView).lastLoadData.data)
    }

    @Test
    fun tapHandsOnItemBuiltFromLastWidget() {
        val first = dynamicObject(JSONObject().put("name", "First").put("type", "a").put("value", "1"), "first.png")
        // Every value of the last object differs from the first's, so each checked field shows
        // which object the tap was built from.
        val last = dynamicObject(JSONObject().put("name", "Last").put("type", "link").put("value", "https://shop/sale"), "last.png", "1.5")
        val view = show(first, last)
        var tapped: DynamicObject? = null
        view.setOnItemClickedListener(object : CountdownTimerView.OnItemClickListener {
            override fun onItemClicked(landingUrl: DynamicObject) {
                tapped = landingUrl
            }
        })
        idle(1000)
        // performClick returns true only when a click listener ran, so this also checks that the
        // banner can be clicked.
        assertTrue(view.findViewById<View>(R.id.bannerView).performClick())
        val item = tapped!!
        // Name, type and value come from the last add-on config, and the ratio string "1.5"
        // becomes the double 1.5.
        assertEquals(listOf("Last", "last.png", "link", "https://shop/sale"), listOf(item.name, item.imageUrl, item.type, item.value))
        assertEquals(1.5, item.aspectRatio, 0.0)
    }
}
