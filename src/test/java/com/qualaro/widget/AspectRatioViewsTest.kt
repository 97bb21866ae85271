/*
 * Measures both aspect-ratio views at an exact 400 px width with a 300 px AT_MOST height, and
 * compares them with their plain base classes before and after a ratio takes effect.
 */
package com.qualaro.widget

import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualaro.widget.other.AspectRatioImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AspectRatioViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun heightAt400(view: View): Int {
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST))
        return view.measuredHeight
    }

    @Test
    fun heightFollowsRatioWhenSetAndEnabledElseBaseClass() {
        val frame = CustomFrameLayoutAspectRatio(context, null).apply { addView(View(context)) }
        // With no ratio set, the frame must measure the same as a plain FrameLayout holding the
        // same child.
        assertEquals(heightAt400(FrameLayout(context).apply { addView(View(context)) }), heightAt400(frame))
        frame.setAspectRatio(2f)
        assertEquals(200, heightAt400(frame))

        val image = AspectRatioImageView(context, null)
        image.setAspectRatio(0.5f)
        // Setting a ratio does nothing while the image's ratio is still switched off.
        assertEquals(heightAt400(ImageView(context)), heightAt400(image))
        image.setAspectRatioEnabled(true)
        // 400 / 0.5 gives 800, above the 300 px AT_MOST limit, because the height is replaced
        // after measuring and bypasses the spec.
        assertEquals(800, heightAt400(image))
    }
}
