/*
 * Sizes a frame from its width alone once a positive ratio is set, and passes an exact height down
 * so the children measure inside that box. A zero or negative ratio leaves FrameLayout's measuring
 * untouched.
 */
package com.qualaro.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame that, once its aspect ratio (width / height) is set, takes the height that its width
 * gives and measures its children to fit.
 */
class CustomFrameLayoutAspectRatio(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var aspectRatio = 0f

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (aspectRatio > 0f) {
            // A 400 px width at ratio 2 gives 200 px, and the parent's height spec is ignored.
            val height = (MeasureSpec.getSize(widthMeasureSpec) / aspectRatio).toInt()
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
