/*
 * Enum of intent origins; mapsIntentFrom holds the extra's key name.
 */
package com.garvovik.letsgo.car.driver.ui.map

enum class MapsIntent {
    fromNewRequest;

    companion object {
        const val mapsIntentFrom = "from"
    }
}
