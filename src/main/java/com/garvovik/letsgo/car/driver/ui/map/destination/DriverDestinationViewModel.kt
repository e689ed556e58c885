/*
 * Tracks a driver's destination flag for a map screen and reports it to observers through
 * LiveData. The two network methods pass lambdas to makeNetworkCall. On success they route into
 * the three onDriverDestination methods, each of which sets dto and posts one FlagUiState. Only
 * setDriverDestination drives isLoading and showError, while getDriverDestination reports progress
 * and failure as the Getting and Error states.
 */
package com.garvovik.letsgo.car.driver.ui.map.destination

import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.SingleLiveEvent
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall

class DriverDestinationViewModel(private val serverCaller: ServerCaller) {

    val getDestinationUiState = MutableLiveData<FlagUiState>()
    var flagDetails: GetFlagDetailsDto.FlagDetailsDto? = null
    val isLoading = MutableLiveData<Boolean>()
    val showError = SingleLiveEvent<Unit>()
    /**
     * Holds the last destination set or fetched. It is null after a clear or disable, and also
     * after Set when no coordinates were known.
     */
    var dto: DestinationSelectionActivity.ActivityResultDto? = null

    fun onDriverDestinationSet(dto: DestinationSelectionActivity.ActivityResultDto?) {
        this.dto = dto
        getDestinationUiState.postValue(FlagUiState.Set)
    }

    fun onDriverDestinationCleared() {
        this.dto = null
        getDestinationUiState.postValue(FlagUiState.Clear)
    }

    fun onDriverDestinationDisabled() {
        this.dto = null
        getDestinationUiState.postValue(FlagUiState.Disabled)
    }

    /**
     * Sends isActive false with no destination, so a successful call posts Clear.
     */
    fun clearDriverDestination() {
        setDriverDestination(false, null)
    }


    /**
     * The state update comes after setFlag in the same lambda, so it runs only if setFlag returns
     * normally.
     */
    fun setDriverDestination(isActive: Boolean, latLng: LatLng?) {
        makeNetworkCall(
            before = {
                isLoading.postValue(true)
            },

            after = {
                isLoading.postValue(false)
            },

            onError = {
                showError.postValue(Unit)
            },

            backgroundWork = {

                serverCaller.setFlag(SetFlagActiveDto.RequestDto(
                    isActive,
                    latLng?.let { DestinationDto(it.latitude, it.longitude) }
                ))

                if (isActive) {
                    // For example, isActive true with latLng (10.0, 20.0) posts Set with dto
                    // (10.0, 20.0), while a null latLng still posts Set but leaves dto null.
                    onDriverDestinationSet(latLng?.toActivityResultDto())
                } else {
                    onDriverDestinationCleared()
                }
            }
        )
    }

    /**
     * flagDetails is stored before the state is chosen, so it keeps the raw result even when that
     * is null.
     */
    fun getDriverDestination() {
        makeNetworkCall(
            before = {
                getDestinationUiState.postValue(FlagUiState.Getting)
            },

            onError = {
                getDestinationUiState.postValue(FlagUiState.Error)
            },

            backgroundWork = {

                val flag = serverCaller.getFlagDetails().data
                this.flagDetails = flag
                if (flag == null) {
                    // A response without data counts as Disabled, not Clear.
                    onDriverDestinationDisabled()
                } else {
                    if (!flag.isActive) {
                        // An inactive flag posts Clear even when a destination is present.
                        onDriverDestinationCleared()
                    } else {
                        val dest = flag.dest
                        onDriverDestinationSet(dest?.toActivityResultDto())
                    }
                }
            }
        )

    }

    private fun DestinationDto.toActivityResultDto() = DestinationSelectionActivity.ActivityResultDto(
        lat,
        lng
    )

    private fun LatLng.toActivityResultDto() = DestinationSelectionActivity.ActivityResultDto(
        latitude,
        longitude
    )

    /**
     * Set, Clear and Disabled come from the onDriverDestination methods, while Getting and Error
     * come only from getDriverDestination.
     */
    enum class FlagUiState {
        Getting, Clear, Set, Disabled, Error
    }

}
