package com.garvovik.letsgo.car.driver.network.dto

/**
 * Holds one string per language; uiText() picks the one to show.
 */
class MultilingualText(
    val en: String,
    val ar: String,
    val fr: String
)
