/*
 * Converts dp to whole pixels with the system density, rounding to the nearest pixel.
 */
package com.qualaro.widget.display.units

import android.content.res.Resources

object DimensionUtils {
    /** The pixels for [dp] at the screen's density. */
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
