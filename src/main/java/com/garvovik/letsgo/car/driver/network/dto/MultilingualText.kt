/*
 * Holds English, Arabic and French versions of one text; uiText picks one by the device locale.
 */
package com.garvovik.letsgo.car.driver.network.dto

import java.util.Locale

class MultilingualText(
    val en: String,
    val ar: String,
    val fr: String
)

fun text(en: String, ar: String, fr: String) = MultilingualText(en, ar, fr)

fun MultilingualText.uiText(): String {
    /**
     * Reads the locale on each call, and any other language gets en.
     */
    return if (Locale.getDefault().language.startsWith("ar"))
        ar
    else if (Locale.getDefault().language.startsWith("fr"))
        fr
    else
        en
}
