/*
 * Groups the request body, which holds the phone number, and the response type with its
 * invalid-phone code for this server call.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import com.garvovik.letsgo.car.driver.network.BasicResponse

object RequestCodeForLoggingAndRegisteringController {

    class ResponseDto : BasicResponse() {

        companion object {
            const val INVALID_PHONE = 2
        }
    }

    class RequestDto(val phone: String)

}
