/*
 * Reply carrying the cancellation fee and the driver termination rules, plus the inherited status.
 */
package com.garvovik.letsgo.car.driver.network.dto

import com.garvovik.letsgo.car.driver.network.BasicResponse

class CancellationFeesResponse(
    val cancellationFees: Double,
    val terminatedByDriverConfig: TerminatedByDriverConfig
) : BasicResponse()
