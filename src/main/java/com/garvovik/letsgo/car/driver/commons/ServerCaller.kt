/*
 * Wraps the Retrofit ServerAPI into one method per server endpoint for the driver app.
 * Callback-style methods enqueue the call and hand the outcome to a processor object built from an
 * interactor or lambdas, so results arrive asynchronously through those objects. Suspend methods
 * instead pass the call to executeCall, which runs it in place, returns the body and turns every
 * failure into one of the app's exceptions. Authorization headers are built per request: a Basic
 * header from credentials or client data, or a Bearer header from the access token stored in
 * Global.persistence. Apart from the client constants and one shared EmptyCallback, the class
 * keeps no state, and service() fetches the client anew for each request.
 */
package com.garvovik.letsgo.car.driver.commons

import android.util.Base64

import com.google.android.gms.maps.model.LatLng
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.dto.GetCarTypesResponseDto
import com.garvovik.letsgo.car.driver.commons.dto.LoggerDto
import com.garvovik.letsgo.car.driver.commons.dto.RequestLogDto
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.network.SimpleResponseProcessor
import com.garvovik.letsgo.car.driver.network.dto.CancellationFeesResponse
import com.garvovik.letsgo.car.driver.network.dto.PaymentMetaResponse
import com.garvovik.letsgo.car.driver.network.dto.notifications.NotificationsDto
import com.garvovik.letsgo.car.driver.network.oauth.TokenResponse
import com.garvovik.letsgo.car.driver.network.oauth.TokenResponseProcessor
import com.garvovik.letsgo.car.driver.ui.dashboard.DashboardDataDto
import com.garvovik.letsgo.car.driver.ui.dashboard.DashboardDataProcessor
import com.garvovik.letsgo.car.driver.ui.dashboard.DriverPaymentInfo
import com.garvovik.letsgo.car.driver.ui.dashboard.PaymentDataProcessor
import com.garvovik.letsgo.car.driver.ui.dashboard.PaymentInfoDto
import com.garvovik.letsgo.car.driver.ui.dashboard.RecipientInfoDto
import com.garvovik.letsgo.car.driver.ui.dashboard.RecipientInfoProcessor
import com.garvovik.letsgo.car.driver.ui.dashboard.TransferBalanceRequest
import com.garvovik.letsgo.car.driver.ui.dashboard.TransferBalanceResponseDto
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogDto
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogProcessor
import com.garvovik.letsgo.car.driver.ui.login.LoginInteractor
import com.garvovik.letsgo.car.driver.ui.login.LoginResponse
import com.garvovik.letsgo.car.driver.ui.login.LoginResponseProcessor
import com.garvovik.letsgo.car.driver.ui.login.otp.RequestCodeForLoggingAndRegisteringController
import com.garvovik.letsgo.car.driver.ui.login.otp.VerificationForLoggingAndRegistrationController
import com.garvovik.letsgo.car.driver.ui.map.MapsInteractor
import com.garvovik.letsgo.car.driver.ui.map.RideBalanceUpdateCallback
import com.garvovik.letsgo.car.driver.ui.map.balance.BalanceResponse
import com.garvovik.letsgo.car.driver.ui.map.balance.DriverBalanceProcessor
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
import com.garvovik.letsgo.car.driver.ui.map.updateride.RideBalanceResponseProcessor
import com.garvovik.letsgo.car.driver.ui.map.updateride.RideStatusResponseProcessor
import com.garvovik.letsgo.car.driver.ui.map.updateride.StatusRequestDetails
import com.garvovik.letsgo.car.driver.ui.previous_rides.PreviousRidesInteractor
import com.garvovik.letsgo.car.driver.ui.previous_rides.RidesListResponse
import com.garvovik.letsgo.car.driver.ui.previous_rides.RidesListResponseProcessor

import java.io.IOException

import retrofit2.Call
import retrofit2.Response

class ServerCaller {
    /**
     * Sends the email and password as a Basic header together with the app's version code; the
     * token result goes to TokenResponseProcessor, which reports to loginInteractor.
     */
    fun getToken(email: String, password: String, loginInteractor: LoginInteractor, versionCode: Int) {
        service().token(authBasicHeader(email, password), versionCode)
                .enqueue(TokenResponseProcessor(loginInteractor))
    }

    /**
     * The Bearer value reads the access token when this line runs, so the login uses whatever
     * token persistence holds at that moment.
     */
    fun login(fcmToken: String, loginInteractor: LoginInteractor) {
        service().login("Bearer ${Global.persistence.accessToken}", fcmToken)
                .enqueue(LoginResponseProcessor(loginInteractor))
    }

    /**
     * Blocks the calling thread until the server answers and returns the raw Response without the
     * mapping in executeCall, so the caller must check the status code itself; execute() throws
     * IOException on network failure.
     */
    @Throws(IOException::class, RuntimeException::class)
    fun updateAccessTokenSync(): Response<TokenResponse> {
        // Uses the client Basic header plus the stored refresh token and the literal grant type
        // "refresh_token".
        return service().refresh(oAuthBasicHeader(), Global.persistence.refreshToken, "refresh_token").execute()
    }


    fun setActive(isManual: Boolean,
                  fcmToken: String,
                  latLng: LatLng,
                  carTypeId: Int, requestId: Long,
                  successCallBack: () -> Unit,
                  networkInteractor: NetworkInteractor) {
        // Sends active=true with the current position, car type and request id;
        // SimpleResponseProcessor runs successCallBack when it judges the response successful.
        service().active(true, isManual, latLng.latitude, latLng.longitude, carTypeId, requestId, fcmToken)
                .enqueue(SimpleResponseProcessor(successCallBack, networkInteractor))
    }

    fun disableActive(isManual: Boolean, fcmToken: String, successCallBack: () -> Unit, networkInteractor: NetworkInteractor) {
        // The same active endpoint is reused with the flag false, so position, car type and
        // request id are filled with the fixed values 0.0, 0.0, -1 and -1L.
        val latLng = LatLng(0.0, 0.0)
        service().active(false, isManual, latLng.latitude, latLng.longitude, -1, -1L, fcmToken).enqueue(SimpleResponseProcessor(successCallBack, networkInteractor))
    }


    suspend fun acceptRide(rideId: Long): BasicResponse {
        // Accepting and rejecting share one endpoint; only the boolean differs, true here and
        // false in both rejectRide overloads.
        return executeCall(service().acceptRide(rideId, true))
    }

    suspend fun rejectRide(rideId: Long): BasicResponse {
        return executeCall(service().acceptRide(rideId, false))
    }

    fun rejectRide(rideId: Long, successCallBack: () -> Unit, networkInteractor: NetworkInteractor) {
        // Callback overload of rejectRide that enqueues instead of suspending.
        service().acceptRide(rideId, false).enqueueSimpleProcessor(successCallBack, networkInteractor)
    }

    fun updateRideDetails(statusRequestDetails: StatusRequestDetails, status: RideStatus, mapsInteractor: MapsInteractor) {
        // Only statusRequestDetails is sent; status is not part of the request and is passed to
        // RideStatusResponseProcessor so it knows which transition the response belongs to.
        service().updateRideStatus(statusRequestDetails)
                .enqueue(RideStatusResponseProcessor(mapsInteractor, status))
    }


    fun updateRideBalance(completeRideDetails: CompleteRideDetails, status: RideStatus, networkInteractor: NetworkInteractor, callback: RideBalanceUpdateCallback) {
        // As with updateRideDetails, status only travels to the response processor, together with
        // the balance callback.
        service().completeRide(completeRideDetails)
                .enqueue(RideBalanceResponseProcessor(networkInteractor, callback, status))
    }

    fun cancelRide(reason: String, rideId: Long, successCallBack: () -> Unit, networkInteractor: NetworkInteractor) {
        service().cancelRide(rideId, reason).enqueueSimpleProcessor(successCallBack, networkInteractor)
    }

    fun getPreviousRides(interactor: PreviousRidesInteractor) {
        // The boolean picks the list: true asks for previous rides, false (getOngoingRides) for
        // ongoing ones; both results go to the same processor type.
        service().getRidesList(true).enqueue(RidesListResponseProcessor(interactor))
    }

    fun getOngoingRides(interactor: PreviousRidesInteractor) {
        service().getRidesList(false).enqueue(RidesListResponseProcessor(interactor))
    }

    /**
     * Shortens the common pattern of enqueueing a BasicResponse call with SimpleResponseProcessor.
     */
    private fun Call<BasicResponse>.enqueueSimpleProcessor(successCallBack: () -> Unit, networkInteractor: NetworkInteractor) {
        enqueue(SimpleResponseProcessor(successCallBack, networkInteractor))
    }


    fun loadDashboardData(onDataLoaded: (DashboardDataDto) -> Unit, interactor: NetworkInteractor) {
        service().getDashboardData().enqueue(DashboardDataProcessor(onDataLoaded, interactor))
    }

    fun loadPaymentData(driverPaymentInfo: DriverPaymentInfo, onPaymentDataLoaded: (PaymentInfoDto) -> Unit, interactor: NetworkInteractor) {
        service().getPaymentInfo(driverPaymentInfo).enqueue(PaymentDataProcessor(onPaymentDataLoaded, interactor))
    }

    fun updateFcmToken(token: String, networkInteractor: NetworkInteractor) {
        // The success lambda is empty, so a successful token update has no visible effect here.
        service().updateFcmToken(token).enqueueSimpleProcessor({ }, networkInteractor)
    }

    fun transferDriverBalance(transferBalanceRequest: TransferBalanceRequest,
                              onSuccessCheck: (BasicResponse) -> Unit,
                              onFailure: () -> Unit,
                              networkInteractor: NetworkInteractor) {
        service().transferBalance(transferBalanceRequest)
    }

    suspend fun transferDriverBalance(transferBalanceRequest: TransferBalanceRequest)
            : TransferBalanceResponseDto = executeCall(service().transferBalance(transferBalanceRequest))

    fun getRecipientInfo(phoneNumber: String, onSuccessCheck: (RecipientInfoDto) -> Unit, onDriverNotFound: () -> Unit, networkInteractor: NetworkInteractor) {
        // Two result paths: onSuccessCheck receives the recipient data, onDriverNotFound runs when
        // RecipientInfoProcessor decides no driver matches the phone number.
        service().getRecipientInfo(phoneNumber)
                .enqueue(RecipientInfoProcessor(onSuccessCheck, onDriverNotFound, networkInteractor))
    }

    fun getPaymentLog(onPaymentLogLoaded: (List<PaymentLogDto>) -> Unit, networkInteractor: NetworkInteractor) {
        service().getPaymentLog().enqueue(PaymentLogProcessor(onPaymentLogLoaded, networkInteractor))
    }

    fun getDriverBalance(onBalanceLoaded: (BalanceResponse) -> Unit, networkInteractor: NetworkInteractor) {
        service().getDriverBalance().enqueue(DriverBalanceProcessor(onBalanceLoaded, networkInteractor))
    }

    suspend fun checkVersionCode(versionCode: Int): BasicResponse = executeCall(service().checkVersionCode(versionCode))


    suspend fun getCancellationFees(rideId: String): CancellationFeesResponse = executeCall(service().getCancellationFees(rideId))
    suspend fun getNotifications(dto: NotificationsDto.RequestDto): NotificationsDto.ResponseDto = executeCall(service().getNotifications(dto))
    suspend fun terminateRide(rideId: String, reason: String): BasicResponse = executeCall(service().terminateRide(rideId, reason))
    /**
     * Same request as getOngoingRides with flag false, but awaited through executeCall and
     * returned directly instead of going to an interactor.
     */
    suspend fun getOngoingRidesSynchronously(): RidesListResponse = executeCall(service().getRidesList(false))
    suspend fun getPaymentMeta(): PaymentMetaResponse = executeCall(service().getPaymentMeta())
    suspend fun getCarTypes(): GetCarTypesResponseDto = executeCall(service().getCarTypes())
    suspend fun setFlag(dto: SetFlagActiveDto.RequestDto): BasicResponse = executeCall(service().setFlag(dto))
    suspend fun getFlagDetails(): GetFlagDetailsDto.ResponseDto = executeCall(service().getFlagDetails())
    suspend fun requestCode(dto: RequestCodeForLoggingAndRegisteringController.RequestDto): RequestCodeForLoggingAndRegisteringController.ResponseDto = executeCall(service().requestCode(dto))
    suspend fun verifyCode(dto: VerificationForLoggingAndRegistrationController.RequestDto): VerificationForLoggingAndRegistrationController.ResponseDto = executeCall(service().verifyCode(dto))
    /**
     * Suspend counterpart of the callback login; it also reads the access token at call time.
     */
    suspend fun login(fcmToken: String): LoginResponse = executeCall(service().login("Bearer ${Global.persistence.accessToken}", fcmToken))
    suspend fun getOngoingTargets(requestDto: GetDriverOngoingTargetsRequestDto): GetDriverOngoingTargetsResponseDto = executeCall(service().getOngoingTargets(requestDto))
    suspend fun getUnclaimedDriverTarget(): GetUnclaimedDriverTargetResponseDto = executeCall(service().getUnclaimedDriverTarget())
    suspend fun claimDriverTargetPrize(requestDto: ClaimDriverTargetRequestDto): BasicResponse = executeCall(service().claimDriverTargetPrize(requestDto))
    suspend fun setNewTargetToSeen(requestDto: SetNewTargetToSeenRequestDto): BasicResponse = executeCall(service().setNewTargetToSeen(requestDto))

    /**
     * One instance serves every logging call because EmptyCallback holds no state.
     */
    private val emptyCallback = EmptyCallback()
    /**
     * Log messages are fire-and-forget: the enqueue result is returned as is and any response or
     * failure is discarded by the callback.
     */
    fun log(message: String) = service().log(LoggerDto.Request(message)).enqueue(emptyCallback)
    fun logRequest(dto: RequestLogDto.RequestDto) = service().logRequest(dto).enqueue(emptyCallback)
    suspend fun getLatestDriverDevice(): GetLatestDriverDeviceDto.ResponseDto = executeCall(service().getLatestDriverDevice())
    suspend fun upsertDriverDevice(requestDto: UpsertDriverDeviceDto.RequestDto): BasicResponse = executeCall(service().upsertDriverDevice(requestDto))

    // Runs the call synchronously and maps failed responses to the app's exceptions
    private suspend fun <T : BasicResponse> executeCall(call: Call<T>?): T {
        // A null call is treated like a network failure, so callers see ConnectionErrorException
        // in both cases.
        if (call == null) throw ConnectionErrorException()
        try {
            // execute() runs the request on the current thread and does not return until the
            // response arrives or an IOException is thrown.
            val response = call.execute()
            if (response != null && response.isSuccessful) {
                // A successful status with no body, such as an empty 204 reply, still counts as an
                // error because every caller expects a typed body.
                return response.body() ?: throw UnknownErrorException()
            }
            when {
                // Only 401 and 400 get their own exceptions; 500, 405 and any other code, for
                // example 404, all end as UnknownErrorException.
                response?.code() == 401 -> throw UnauthorizedException()
                response?.code() == 400 -> throw InvalidRequestException()
                response?.code() == 500 -> throw UnknownErrorException()
                response?.code() == 405 -> throw UnknownErrorException()
                else -> throw UnknownErrorException()
            }
        } catch (e: IOException) {
            // Timeouts and connection failures thrown by execute() surface as
            // ConnectionErrorException, the same as a null call.
            throw ConnectionErrorException()
        }
    }

    private val CLIENT_ID = "YOUR_CLIENT_ID"
    private val SECRET_CODE = "YOUR_CLIENT_SECRET"

    /**
     * Joins client id and secret with a colon and Base64-encodes them; NO_WRAP keeps the output on
     * one line, because a line break inside a header value would split the header.
     */
    private fun oAuthBasicHeader(): String {
        val oAuthData = "$CLIENT_ID:$SECRET_CODE"
        return "Basic " + Base64.encodeToString(oAuthData.toByteArray(), Base64.NO_WRAP)
    }

    private fun authBasicHeader(email: String, password: String): String {
        val oAuthData = "$email:$password"
        return "Basic " + Base64.encodeToString(oAuthData.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Reads RetrofitServer.client on every request instead of keeping a field, so each call uses
     * whatever client that property yields at that moment.
     */
    private fun service(): ServerAPI {
        return RetrofitServer.client
    }
}
