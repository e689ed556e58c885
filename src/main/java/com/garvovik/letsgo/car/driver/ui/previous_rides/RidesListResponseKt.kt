@file:JvmName("RidesListResponseKt")

package com.garvovik.letsgo.car.driver.ui.previous_rides

import com.garvovik.letsgo.car.driver.commons.data.PublicPriceDetails

/**
 * A null incentive is carried over unchanged into PublicPriceDetails.
 */
fun RidesListResponse.PublicPriceDetailsDto.toDs(): PublicPriceDetails {
    return PublicPriceDetails(incentive)
}
