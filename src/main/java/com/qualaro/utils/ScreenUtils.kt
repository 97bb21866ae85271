/*
 * Resolves a drawable id from the app's generated resource class.
 */
package com.qualaro.utils

import com.trimesecosmetics.R

object ScreenUtils {
    /** The image shown while a banner image loads. */
    fun getDefaultImageResource(): Int = R.drawable.default_image
}
