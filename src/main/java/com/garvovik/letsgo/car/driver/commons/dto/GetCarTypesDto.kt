/*
 * Adds extensions to CarTypeDto for the inactive check and the display name.
 */
package com.garvovik.letsgo.car.driver.commons.dto

import java.util.Locale

/**
 * Any id of -1 or lower counts as inactive, not only -1.
 */
fun CarTypeDto.isInactive() = id <= -1

/**
 * Returns nameAr only when the default locale's language is ar; every other language gets nameEn.
 */
val CarTypeDto.uiName get() = if (Locale.getDefault().language == "ar") nameAr else nameEn
