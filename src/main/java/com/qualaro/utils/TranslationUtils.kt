/*
 * Looks text up by key in a replaceable map, falling back to the caller's default.
 */
package com.qualaro.utils

object TranslationUtils {
    /** The host app's translations, key to text. */
    var translations: Map<String, String> = emptyMap()

    fun fetchTranslation(key: String, defaultText: String): String = translations[key] ?: defaultText
}
