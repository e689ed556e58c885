/*
 * Retrofit interface declaring the driver app's HTTP calls for rides, availability, auth,
 * payments, devices, targets, notifications and logging. Each method returns an unexecuted Call
 * that the caller runs or enqueues. Paths starting with a slash resolve against the host root,
 * paths without one resolve against the base URL's path, and one method gives a full URL.
 * Form-encoded methods send @Field values as a form body; @Body methods send an object through the
 * Retrofit instance's converter.
 */
package com.garvovik.letsgo.car.driver.commons

import com.garvovik.letsgo.car.driver.commons.dto.GetCarTypesResponseDto
import com.garvovik.letsgo.car.driver.commons.dto.LoggerDto
import com.garvovik.letsgo.car.driver.commons.dto.RequestLogDto
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.dto.CancellationFeesResponse
import com.garvovik.letsgo.car.driver.network.dto.PaymentMetaResponse
import com.garvovik.letsgo.car.driver.network.dto.notifications.NotificationsDto
import com.garvovik.letsgo.car.driver.network.oauth.TokenResponse
import com.garvovik.letsgo.car.driver.ui.dashboard.DashboardResponse
import com.garvovik.letsgo.car.driver.ui.dashboard.DriverPaymentInfo
import com.garvovik.letsgo.car.driver.ui.dashboard.PaymentInfoDto
import com.garvovik.letsgo.car.driver.ui.dashboard.RecipientInfoDto
import com.garvovik.letsgo.car.driver.ui.dashboard.TransferBalanceRequest
import com.garvovik.letsgo.car.driver.ui.dashboard.TransferBalanceResponseDto
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogResponse
import com.garvovik.letsgo.car.driver.ui.login.LoginResponse
import com.garvovik.letsgo.car.driver.ui.login.otp.RequestCodeForLoggingAndRegisteringController
import com.garvovik.letsgo.car.driver.ui.login.otp.VerificationForLoggingAndRegistrationController
import com.garvovik.letsgo.car.driver.ui.map.balance.BalanceResponse
import com.garvovik.letsgo.car.driver.ui.map.destination.GetFlagDetailsDto
import com.garvovik.letsgo.car.driver.ui.map.destination.SetFlagActiveDto
import com.garvovik.letsgo.car.driver.ui.map.device.GetLatestDriverDeviceDto
import com.garvovik.letsgo.car.driver.ui.map.device.UpsertDriverDeviceDto
import com.garvovik.letsgo.car.driver.ui.map.target.ClaimDriverTargetRequestDto
import com.garvovik.letsgo.car.driver.ui.map.target.GetDriverOngoingTargetsRequestDto
import com.garvovik.letsgo.car.driver.ui.map.target.GetDriverOngoingTargetsResponseDto
import com.garvovik.letsgo.car.driver.ui.map.target.GetUnclaimedDriverTargetResponseDto
import com.garvovik.letsgo.car.driver.ui.map.target.SetNewTargetToSeenRequestDto
import com.garvovik.letsgo.car.driver.ui.map.updateride.CompleteRideDetails
import com.garvovik.letsgo.car.driver.ui.map.updateride.RideStatusResponse
import com.garvovik.letsgo.car.driver.ui.map.updateride.StatusRequestDetails
import com.garvovik.letsgo.car.driver.ui.previous_rides.RidesListResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ServerAPI {

    @POST("/api/driver/v1/request/log")
    fun logRequest(
        @Body requestDto: RequestLogDto.RequestDto
    ): Call<BasicResponse>


    @POST("/api/driver/v1/log")
    fun log(
        @Body request: LoggerDto.Request
    ): Call<BasicResponse>

    /**
     * No request body is sent, even though the method is POST.
     */
    @POST("/api/driver/v1/car_types/get")
    fun getCarTypes(): Call<GetCarTypesResponseDto>

    @FormUrlEncoded
    @POST("api/driver/v1/accept")
    fun acceptRide(@Field("ride_id") id: Long, @Field("accepted") accepted: Boolean): Call<BasicResponse>

    /**
     * Reports availability together with position, car type, a request id and the FCM token, all
     * as form fields in one body.
     */
    @FormUrlEncoded
    @POST("api/driver/v1/active")
    fun active(
            @Field("is_active") isActive: Boolean,
            @Field("is_manual") isManual: Boolean,
            @Field("lat") lat: Double,
            @Field("lng") lng: Double,
            @Field("car_type_id") carTypeId: Int,
            @Field("request_id") requestId: Long,
            @Field("fcm_token") fcmToken: String
    ): Call<BasicResponse>

    /**
     * rideId here is a String put into the path, while cancelRide takes a Long; reason travels as
     * a form field.
     */
    @FormUrlEncoded
    @POST("api/driver/v1/cancellation/terminate/{rideId}")
    fun terminateRide(@Path("rideId") rideId: String, @Field("reason") reason: String): Call<BasicResponse>

    /**
     * Fetches the cancellation fee settings for one ride; the id goes only in the path.
     */
    @POST("api/driver/v1/cancellation/configs/{rideId}")
    fun getCancellationFees(@Path("rideId") rideId: String): Call<CancellationFeesResponse>

    @FormUrlEncoded
    @POST("api/driver/v1/cancel/{id}")
    fun cancelRide(@Path("id") rideId: Long, @Field("reason") reason: String): Call<BasicResponse>


    /**
     * Public path; version_code is appended as a query parameter, for example ?version_code=42.
     */
    @GET("api/public/driver/v1/version")
    fun checkVersionCode(@Query("version_code") versionCode: Int): Call<BasicResponse>

    /**
     * token and refresh share this path and differ only in their form fields. The caller supplies
     * the Authorization header value on each call.
     */
    @FormUrlEncoded
    @POST("oauth/token/driver")
    fun token(@Header("Authorization") authorization: String, @Field("version_code") versionCode: Int): Call<TokenResponse>


    /**
     * Posts to the same path as token, but sends refresh_token and grant_type instead of
     * version_code.
     */
    @FormUrlEncoded
    @POST("oauth/token/driver")
    fun refresh(@Header("Authorization") authorization: String,
                @Field("refresh_token") refreshToken: String,
                @Field("grant_type") grantType: String): Call<TokenResponse>

    /**
     * Login takes its own Authorization header and sends the FCM token as a form field.
     */
    @FormUrlEncoded
    @POST("api/driver/v1/login")
    fun login(@Header("Authorization") authorization: String, @Field("fcm_token") fcmToken: String): Call<LoginResponse>


    @FormUrlEncoded
    @POST("api/driver/v1/rides_list")
    fun getRidesList(@Field("get_previous") isPrev: Boolean): Call<RidesListResponse>

    @FormUrlEncoded
    @POST("api/driver/v1/update_fcm_token")
    fun updateFcmToken(@Field("fcm_token") fcmToken: String): Call<BasicResponse>


    @GET("api/driver/v1/balance")
    fun getDriverBalance(): Call<BalanceResponse>


    /**
     * Root-relative, like the logging calls.
     */
    @GET("/api/driver/v1/payment_meta/get")
    fun getPaymentMeta(): Call<PaymentMetaResponse>

    /**
     * A full URL overrides the base URL entirely, so this call goes to a different host from the
     * others.
     */
    @POST("https://payments.partner.example/driverPay")
    fun getPaymentInfo(@Body driverPaymentInfo: DriverPaymentInfo): Call<PaymentInfoDto>

    @POST("api/driver/v1/transfer_balance")
    fun transferBalance(@Body transferBalanceRequest: TransferBalanceRequest): Call<TransferBalanceResponseDto>

    @POST("api/driver/v1/ride_status")
    fun updateRideStatus(@Body statusRequestDetails: StatusRequestDetails): Call<RideStatusResponse>


    /**
     * The device and flag calls use root-relative paths. upsert sends a request object, and
     * get_latest sends no body.
     */
    @POST("/api/driver/v1/device/upsert")
    fun upsertDriverDevice(@Body upsertDriverDeviceDto: UpsertDriverDeviceDto.RequestDto): Call<BasicResponse>

    @POST("/api/driver/v1/device/get_latest")
    fun getLatestDriverDevice(): Call<GetLatestDriverDeviceDto.ResponseDto>

    @POST("/api/driver/v1/flag/get")
    fun getFlagDetails(): Call<GetFlagDetailsDto.ResponseDto>

    @POST("/api/driver/v1/flag/set")
    fun setFlag(@Body requestDto: SetFlagActiveDto.RequestDto): Call<BasicResponse>

    @GET("api/driver/v1/payments_log")
    fun getPaymentLog(): Call<PaymentLogResponse>

    /**
     * The phone number travels in the URL query as full_phone, not in a body.
     */
    @GET("api/driver/v1/recipient_info/phone")
    fun getRecipientInfo(@Query("full_phone") recipientPhone: String): Call<RecipientInfoDto>


    /**
     * Shares RideStatusResponse with updateRideStatus but sends the completion details as its
     * body.
     */
    @POST("api/driver/v1/ride_complete")
    fun completeRide(@Body completeRideDetails: CompleteRideDetails): Call<RideStatusResponse>

    @POST("api/driver/v1/notifications/all")
    fun getNotifications(@Body body: NotificationsDto.RequestDto): Call<NotificationsDto.ResponseDto>

    @POST("api/driver/v1/dashboard_info")
    fun getDashboardData(): Call<DashboardResponse>

    /**
     * The target calls use root-relative paths and send request objects, except get_unclaimed,
     * which sends no body.
     */
    @POST("/api/driver/v1/driver_targets/ongoing_list")
    fun getOngoingTargets(@Body body: GetDriverOngoingTargetsRequestDto): Call<GetDriverOngoingTargetsResponseDto>

    @POST("/api/driver/v1/driver_targets/set_target_seen")
    fun setNewTargetToSeen(@Body body: SetNewTargetToSeenRequestDto): Call<BasicResponse>

    /**
     * Public path; the request and response types are nested in the login code controller classes.
     */
    @POST("api/public/driver/v1/verification/request_code")
    fun requestCode(@Body body: RequestCodeForLoggingAndRegisteringController.RequestDto
    ): Call<RequestCodeForLoggingAndRegisteringController.ResponseDto>

    @POST("api/public/driver/v1/verification/verify_code")
    fun verifyCode(@Body body: VerificationForLoggingAndRegistrationController.RequestDto
    ): Call<VerificationForLoggingAndRegistrationController.ResponseDto>

    @POST("/api/driver/v1/driver_targets/get_unclaimed")
    fun getUnclaimedDriverTarget(): Call<GetUnclaimedDriverTargetResponseDto>

    /**
     * Claims the prize for the target named in the body; the reply is a plain BasicResponse.
     */
    @POST("/api/driver/v1/driver_targets/claim_prize")
    fun claimDriverTargetPrize(@Body body: ClaimDriverTargetRequestDto): Call<BasicResponse>
}
