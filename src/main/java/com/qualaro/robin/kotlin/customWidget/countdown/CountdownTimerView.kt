/*
 * Builds a countdown banner view from a list of DynamicObject entries and keeps its digits ticking
 * once per second. The constructor inflates the template and reads each entry's widget config in
 * turn, so the header, image, aspect ratio and clickable item end up reflecting the last entry,
 * while end time and padding keep the last value any entry supplied. A Runnable that reposts
 * itself on the view's Handler asks CountdownCalculator for the remaining time and swaps between
 * the live timer and the plain banner. It animates each changed digit through slideDownText and
 * fadeInText. onAttachedToWindow and onDetachedFromWindow resume and stop that Runnable, and
 * clicks go to a single OnItemClickListener.
 */
package com.qualaro.robin.kotlin.customWidget.countdown

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import app.model.data.DynamicObject

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.trimesecosmetics.R
import com.qualaro.robin.kotlin.logger
import com.qualaro.utils.ScreenUtils
import com.qualaro.utils.TranslationUtils
import com.qualaro.widget.CustomFrameLayoutAspectRatio
import com.qualaro.widget.display.units.DimensionUtils
import com.qualaro.widget.other.AspectRatioImageView
import com.qualaro.widget.other.FontTextView

import java.util.ArrayList

import org.json.JSONArray

/**
 * @package com.qualaro.robin.kotlin.customWidget.countdown
 * CountdownTimerView is a template view class that has all
 * the functionality of a countdown timer.
 */

class CountdownTimerView(private val context: Context?, dynamicObjects: List<DynamicObject>) :
    RelativeLayout(context) {

    private val inflater = LayoutInflater.from(context)
    /**
     * Read at click time, so a listener set after construction still receives clicks; while it is
     * null, clicks are ignored.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * view; the ticks run on that thread and touch views directly.
     */
    private val handler = Handler()
    /**
     * Assigned near the end of initViews, and left uninitialized if initViews throws before
     * reaching it, which the attach and detach callbacks check for.
     */
    private lateinit var updateRunnable: Runnable

    init {
        // Runs during construction, so the views, click listeners and first tick are all set up
        // before a caller can register a listener.
        initViews(context, dynamicObjects)
    }

    /**
     * @param text
     * @param value
     * @param sizeSP
     * @param fontWeight
     * @param textColor
     * method responsible for set text's style
     */
    private fun styleText(text: FontTextView, value: String, sizeSP: String, fontWeight: String, textColor: String) {
        // Text is set first, so it still shows when the size or colour strings fail to parse; a
        // later failure is logged and skips the remaining style steps. For example sizeSP "14"
        // gives 14sp and textColor "#FF0000" gives red.
        try {
            text.setText(value)
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSP.toFloat())
            text.setTextColor(Color.parseColor(textColor))
            // Only the exact string "bold" changes the weight; any other value keeps the current
            // typeface style.
            if (fontWeight == "bold")
                text.setTypeface(text.typeface, Typeface.BOLD)
        } catch (e: Exception) {
            logger.logException(e, false)
        }
    }


    /**
     * Any exception escaping the per-field try blocks lands in the outer catch and ends setup
     * there, so later steps such as the click listeners and the first tick may never be installed.
     */
    private fun initViews(context: Context?, objectsList: List<DynamicObject>) {
        try {
            val view =
                inflater.inflate(R.layout.template_countdown_timer, this, true)
            val container = view.findViewById<RelativeLayout>(R.id.timer_layout)
            val dayView = view.findViewById<RelativeLayout>(R.id.days_view)
            val spaceTwo = view.findViewById<RelativeLayout>(R.id.space_two)
            val containerContent = view.findViewById<LinearLayout>(R.id.parent_view)
            val countdownFrameLayout =
                view.findViewById<CustomFrameLayoutAspectRatio>(R.id.countdown_frame)
            val countdownWebView = view.findViewById<WebView>(R.id.webviewBanner)
            val layoutBanner =
                view.findViewById<RelativeLayout>(R.id.bannerView)
            val imageView = view.findViewById<AspectRatioImageView>(R.id.timer_banner)
            val tvDayPrefix = view.findViewById<FontTextView>(R.id.days_prefix)
            val tvDaySuffix = view.findViewById<FontTextView>(R.id.days_suffix)
            val tvHoursPrefix = view.findViewById<FontTextView>(R.id.hrs_prefix)
            val tvDaySeperator = view.findViewById<FontTextView>(R.id.day_seperator)
            val tvSeperator_first = view.findViewById<FontTextView>(R.id.seperator_one)
            val tvSeperator_second = view.findViewById<FontTextView>(R.id.seperator_two)
            val tvHoursSuffix = view.findViewById<FontTextView>(R.id.hrs_suffix)
            val tvMinutesPrefix = view.findViewById<FontTextView>(R.id.min_prefix)
            val tvMinutesSuffix = view.findViewById<FontTextView>(R.id.min_suffix)
            val tvSecondsPrefix = view.findViewById<FontTextView>(R.id.sec_prefix)
            val tvSecondsSuffix = view.findViewById<FontTextView>(R.id.sec_suffix)
            val tvDays = view.findViewById<FontTextView>(R.id.days_label)
            val tvHours = view.findViewById<FontTextView>(R.id.hrs_label)
            val tvMinute = view.findViewById<FontTextView>(R.id.min_label)
            val tvSeconds = view.findViewById<FontTextView>(R.id.sec_label)
            val headerLabel = view.findViewById<FontTextView>(R.id.header_label)
            tvDays.text =
                TranslationUtils.fetchTranslation("countdown_timer_label_days", this.context!!.getString(R.string.days));
            tvHours.text =
                TranslationUtils.fetchTranslation("countdown_timer_label_hours", this.context!!.getString(R.string.hrs_label));
            tvMinute.text =
                TranslationUtils.fetchTranslation("countdown_timer_label_minutes", this.context!!.getString(R.string.min_label));
            tvSeconds.text =
                TranslationUtils.fetchTranslation("countdown_timer_label_seconds", this.context!!.getString(R.string.seconds_label));
            // These locals outlive the loop and are captured by the click listeners and the tick
            // below; isTimeStop is the only one the tick writes.
            var isTimeStop = false
            var aspectRatio: String? = null
            var showType: String? = null
            var value: String? = null
            var banner: DynamicObject? = null
            var commonComponentPadding = 0
            var endTime = ""
            // Each entry overwrites the previous one's name, type, value, banner and header style,
            // so the last entry wins; endTime, padding and aspectRatio keep an earlier entry's
            // value when a later one lacks the key or has an empty data array.
            for (dynamicObject in objectsList) {
                var name = ""
                val widgetObj = dynamicObject.widget
                try {
                    // With a translate_key the raw name is passed along to the translation lookup;
                    // any failure, including a null widget, leaves the name empty.
                    if (widgetObj!!.addOnConfig.has("translate_key")) {
                        val translateKey =
                            widgetObj.addOnConfig.getString("translate_key")
                        val defaultText =
                            widgetObj.addOnConfig["name"]
                                .toString()
                        name =
                            TranslationUtils.fetchTranslation(translateKey, defaultText)
                    } else {
                        name =
                            widgetObj.addOnConfig["name"].toString()
                    }
                } catch (je: Exception) {
                    name = ""
                    logger.logWarning(je, false)
                    je.printStackTrace()
                }
                try {
                    // A missing type becomes an empty string rather than staying null or keeping
                    // the previous entry's value.
                    if (widgetObj!!.addOnConfig.has("type"))
                        showType = widgetObj.addOnConfig["type"].toString()
                    else
                        showType = ""
                } catch (je: Exception) {
                    logger.logWarning(je, false)
                    je.printStackTrace()
                    showType = ""
                }
                try {
                    if (widgetObj.addOnConfig.has("value"))
                        value = widgetObj.addOnConfig["value"].toString()
                    else
                        value = ""
                } catch (je: Exception) {
                    logger.logWarning(je, false)
                    je.printStackTrace()
                    value = ""
                }
                val jsonArray = widgetObj.dataJSONArray
                banner = buildItem(jsonArray, showType, value, name)
                val url = dynamicObject.imageUrl
                // These three reads sit outside any inner try, so a failure here is caught only by
                // the outer catch and ends setup for all entries.
                val sizeSP = widgetObj.title["fontSize"].toString()
                val fontWeight = widgetObj.title["fontType"].toString()
                val textColor = widgetObj.title["textColor"].toString()
                // Keeps the last element's aspectRatio string; with an empty array the previous
                // value, or null on the first entry, is left in place.
                for (i in 0 until jsonArray!!.length()) {
                    val data = jsonArray.getJSONObject(i)
                    aspectRatio = data.getString("aspectRatio")
                }

                // Only entries with overlay_template load the web view; when several have one,
                // each load replaces the previous.
                if (widgetObj.addOnConfig.has("overlay_template")) {
                    val overlay_template = widgetObj.addOnConfig.getString("overlay_template")
                    loadOverlayHtml(countdownWebView, overlay_template) // OVERLAY HTML
                }

                if (widgetObj.addOnConfig.has("end_time")) {
                    endTime = widgetObj.addOnConfig.getString("end_time")
                }
                if (widgetObj.addOnConfig.has("padding")) {
                    commonComponentPadding = widgetObj.addOnConfig.getInt("padding")
                }
                styleText(headerLabel, name, sizeSP, fontWeight, textColor)

                try {
                    // Example: a data aspectRatio of "1.5" sets the frame to 1.5f, while the image
                    // always uses the entry's own aspectRatio; a non-numeric string throws and is
                    // caught below, which also skips the padding.
                    if (aspectRatio != null)
                        countdownFrameLayout!!.setAspectRatio(aspectRatio.toFloat())
                    else
                        countdownFrameLayout!!.setAspectRatio(dynamicObject.aspectRatio.toFloat())
                    imageView!!.setAspectRatioEnabled(true)
                    imageView.setAspectRatio(dynamicObject.aspectRatio.toFloat())
                    // Bottom padding is twice the configured value converted to pixels, e.g.
                    // padding 8 gives 2 × dpToPx(8); the image gets the same value.
                    countdownFrameLayout.setPadding(
                        0,
                        0,
                        0,
                        DimensionUtils.dpToPx(commonComponentPadding) * 2
                    )
                    imageView.setPadding(
                        0,
                        0,
                        0,
                        DimensionUtils.dpToPx(commonComponentPadding) * 2
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                // Every entry loads into the same image view, so the last entry's URL is the one
                // left showing, with the default image as placeholder while it loads.
                val options = RequestOptions().placeholder(ScreenUtils.getDefaultImageResource())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                Glide.with(this.context!!)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(imageView!!)

            }

            // Both the timer frame and the banner layout report the same item, the one built from
            // the last entry.
            countdownFrameLayout!!.setOnClickListener {
                if (listener != null) listener!!.onItemClicked(banner!!)
            }
            layoutBanner.setOnClickListener {
                if (listener != null) listener!!.onItemClicked(banner!!)
            }
            updateRunnable = object : Runnable {
                override fun run() {
                    // The next tick is scheduled before any work, so a failing update is retried a
                    // second later. Once isTimeStop is set, the following run posts nothing more,
                    // ending the ticks after one extra pass that reapplies the banner state.
                    if (isTimeStop) {
                        handler.removeCallbacks(updateRunnable)
                    } else
                        handler.postDelayed(updateRunnable, 1000L)
                    try {
                        // With no end time the static banner replaces the timer; because the tick
                        // was already reposted above, this repeats every second.
                        if (endTime == "") {
                            countdownFrameLayout.setClickable(true)
                            countdownFrameLayout.visibility = View.GONE
                            container.visibility = View.GONE
                            layoutBanner.visibility = View.VISIBLE
                            return
                        }
                        // endTime is passed as both arguments; the result's isRunning chooses
                        // between the live timer and the banner, and its string fields feed the
                        // digits and unit labels.
                        val countInfo = CountdownCalculator().calculate(endTime, endTime)
                        if (countInfo.isRunning) {
                            // The frame stops being clickable while the timer runs and becomes
                            // clickable again when the banner returns.
                            countdownFrameLayout.setClickable(false)
                            container.visibility = View.VISIBLE
                            countdownFrameLayout.visibility = View.VISIBLE
                            layoutBanner.visibility = View.GONE
                            if (countInfo.hasDays) {
                                // The weight sum switches together with the day block and its
                                // spacer, 17 with days shown and 13 without, so the row's weights
                                // match the blocks still visible.
                                containerContent.weightSum = 17.0f
                                dayView.visibility = View.VISIBLE
                                spaceTwo.visibility = View.VISIBLE
                            } else {
                                containerContent.weightSum = 13.0f
                                dayView.visibility = View.GONE
                                spaceTwo.visibility = View.GONE
                            }

                            // The blink is loaded again and restarted on all three separators on
                            // every tick.
                            val animBlink = AnimationUtils.loadAnimation(context, R.anim.timer_blink)

                            tvDaySeperator!!.startAnimation(animBlink)
                            tvSeperator_first!!.startAnimation(animBlink)
                            tvSeperator_second!!.startAnimation(animBlink)
                            val daysValue = countInfo.daysValue
                            // Each value and unit animates only when its text differs from what is
                            // shown; all use the slide-then-fade path except the seconds unit,
                            // passed true, which fades in first.
                            animateTextChange(tvDayPrefix, false, daysValue)
                            val daysUnit = countInfo.daysUnit
                            animateTextChange(tvDaySuffix, false, daysUnit)
                            val hoursValue = countInfo.hoursValue
                            animateTextChange(tvHoursPrefix, false, hoursValue)
                            val hoursUnit = countInfo.hoursUnit
                            animateTextChange(tvHoursSuffix, false, hoursUnit)
                            val minutesValue = countInfo.minutesValue
                            animateTextChange(tvMinutesPrefix, false, minutesValue)
                            val minutesUnit = countInfo.minutesUnit
                            animateTextChange(tvMinutesSuffix, false, minutesUnit)
                            val secondsValue = countInfo.secondsValue
                            animateTextChange(tvSecondsPrefix, false, secondsValue)
                            val secondsUnit = countInfo.secondsUnit
                            animateTextChange(tvSecondsSuffix, true, secondsUnit)
                        } else {
                            // Marks the countdown finished so the next run stops rescheduling; the
                            // banner takes the timer's place.
                            isTimeStop = true
                            countdownFrameLayout.setClickable(true)
                            container.visibility = View.GONE
                            layoutBanner.visibility = View.VISIBLE
                            countdownFrameLayout.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        logger.logException(e, false)
                    }
                }
            }
            // The first update runs one second after construction, or after the view is attached,
            // so the layout's initial state shows until then.
            handler.postDelayed(updateRunnable, 1000L)
        } catch (e: Exception) {
            logger.logException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * @param array         : Array of Sub Banners
     * @param showType
     * @param value
     * @param name
     * @return the item filled from the last entry of the array
     */
    private fun buildItem(
        array: JSONArray?,
        showType: String?,
        value: String?,
        name: String?
    ): DynamicObject? {
        val banners: MutableList<DynamicObject> = ArrayList<DynamicObject>()
        // One item is reused for every element, so each pass overwrites it and the returned item
        // carries the last element's imageUrl and aspectRatio with the shared name, type and
        // value. Example: two elements with aspectRatio "1" and "2" return an item with
        // aspectRatio 2.0.
        val b = DynamicObject()
        try {
            // A null array throws here and is logged; an empty array or a failure mid-loop still
            // returns the item, unfilled or partly filled.
            for (i in 0 until array!!.length()) {
                val clickObj = array.getJSONObject(i)
                b.name = name
                b.imageUrl = clickObj.getString("imageUrl")
                b.type = showType
                b.value = value
                b.aspectRatio = clickObj.getString("aspectRatio").toDouble()
                banners.add(b)
            }
        } catch (e: Exception) {
            logger.logException(e, false)
            e.printStackTrace()
        }

        return b
    }

    /**
     * @param tv
     * @param reverse
     * @param timeVal
     * method to animate a change of the text view's value
     */
    private fun animateTextChange(tv: FontTextView?, reverse: Boolean, timeVal: String) {
        try {
            // Unchanged values return early, so digits that stayed the same do not animate again
            // on each tick.
            if (tv!!.text == timeVal) return
            // reverse picks the order: true fades in then slides down, false slides down then
            // fades in.
            if (reverse)
                fadeInText(tv, reverse, timeVal)
            else
                slideDownText(tv, reverse, timeVal)
        } catch (e: Exception) {
            e.printStackTrace()
            logger.logException(e, false)
        }

    }

    /**
     * @param webview
     * @param overlay_html
     * method responsible to show the overlay html in the web view.
     */
    private fun loadOverlayHtml(webview: WebView, overlay_html: String?) {
        try {

            // An empty string leaves the web view as the layout set it; a null one throws and the
            // catch hides the web view.
            if (overlay_html!!.length > 0) {
                webview.setVisibility(View.VISIBLE)
                webview.setBackgroundColor(Color.TRANSPARENT)
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

                webview.loadData(overlay_html, "text/html", "utf-8")

                val webSettings = webview.settings

                webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            }
        } catch (e: Exception) {
            logger.logException(e, false)
            e.printStackTrace()
            webview.setVisibility(View.GONE)
        }

    }

    /**
     * @param fontText
     * @param isLastText
     * @param timeVal
     * method responsible to fade in textView with the given text
     */
    fun fadeInText(fontText: FontTextView, isLastText: Boolean, timeVal: String) {
        try {
            // A fresh animation is loaded per call, so each text view gets its own listener.
            val animZoomIn = AnimationUtils.loadAnimation(context, R.anim.timer_anim)

            fontText.startAnimation(animZoomIn)

            animZoomIn.setAnimationListener(object : Animation.AnimationListener {

                // The new text and bold weight are applied as soon as the zoom starts, and again
                // when it ends.
                override fun onAnimationStart(animation: Animation) {
                    fontText.setTypeface(fontText.typeface, Typeface.BOLD)
                    fontText.text = timeVal
                }

                override fun onAnimationEnd(animation: Animation) {
                    // For the last text the chain continues into slideDownText, whose end callback
                    // does nothing for that flag.
                    if (isLastText)
                        slideDownText(fontText, isLastText, timeVal)

                    fontText.setTypeface(fontText.typeface, Typeface.BOLD)
                    fontText.text = timeVal
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        } catch (e: Exception) {
            logger.logException(e, false)
        }

    }


    /**
     * @param fontText
     * @param isLastText
     * @param timeVal
     * method responsible to slide down animation and pass fontText view to fade text in.
     */
    fun slideDownText(fontText: FontTextView, isLastText: Boolean, timeVal: String) {
        try {
            // For the other texts the slide runs first and its end hands over to fadeInText, which
            // sets the new value, so the old text is what slides out.
            val animSlideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down)

            fontText.startAnimation(animSlideDown)
            animSlideDown.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // This check keeps the two methods from calling each other endlessly: false
                    // goes slide then fade, true goes fade then slide, each stopping after its
                    // second step.
                    if (!isLastText)
                        fadeInText(fontText, isLastText, timeVal)
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        } catch (e: Exception) {
            logger.logException(e, false)
        }

    }

    /**
     * Restarts the ticks that onDetachedFromWindow stopped. The pending tick is removed first, so
     * only one runs each second.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The check covers a setup that failed before the Runnable was assigned, where reading it
        // would throw.
        if (::updateRunnable.isInitialized) {
            handler.removeCallbacks(updateRunnable)
            handler.postDelayed(updateRunnable, 1000L)
        }
    }

    /**
     * Stops the ticks while the view is off the screen, so they no longer hold the view and context.
     */
    override fun onDetachedFromWindow() {
        if (::updateRunnable.isInitialized) handler.removeCallbacks(updateRunnable)
        super.onDetachedFromWindow()
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnItemClickedListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Interface to handle view click actions
     */
    interface OnItemClickListener {
        /**
         * Receives the item built from the last entry, as captured when the view was set up.
         */
        fun onItemClicked(landingUrl: DynamicObject)
    }
}
