/*
 * Transfer reply that carries the limit values in its data field, inside the BasicResponse
 * envelope.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.garvovik.letsgo.car.driver.network.BasicResponse

class TransferBalanceResponseDto(val data: TransferLimitResponseDto): BasicResponse()
