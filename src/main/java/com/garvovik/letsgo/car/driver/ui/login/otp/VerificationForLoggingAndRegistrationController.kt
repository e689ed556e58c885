/*
 * Request and response shapes for the code check that VerificationCodeViewModel.verifyCode sends.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import com.garvovik.letsgo.car.driver.network.BasicResponse

object VerificationForLoggingAndRegistrationController {
    class RequestDto(
        val phone: String,
        val verificationCode: String
    )

    /**
     * status comes from BasicResponse, and token stays null unless the server sends one.
     */
    class ResponseDto(
        val token: String? = null
    ) : BasicResponse() {
        companion object {
            const val WRONG_CODE = 3
            const val INVALID_PHONE = "2"
        }
    }
}
