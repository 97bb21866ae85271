/*
 * Lets an image view's height follow its measured width only when the ratio is both switched on
 * and positive. Either setter alone leaves ImageView's own measuring in force.
 */
package com.qualaro.widget.other

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An image view that, when its aspect ratio (width / height) is enabled and set, takes the height
 * that its width gives.
 */
class AspectRatioImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var aspectRatioEnabled = false
    private var aspectRatio = 0f

    fun setAspectRatioEnabled(enabled: Boolean) {
        aspectRatioEnabled = enabled
        requestLayout()
    }

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspectRatioEnabled && aspectRatio > 0f)
            // Keeps the width ImageView chose and replaces only the height, even past an AT_MOST
            // limit: a width of 400 at ratio 0.5 gives 800.
            setMeasuredDimension(measuredWidth, (measuredWidth / aspectRatio).toInt())
    }
}
