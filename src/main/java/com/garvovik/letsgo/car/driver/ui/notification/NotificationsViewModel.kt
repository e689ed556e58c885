/*
 * Fetches notifications through serverCaller and reports progress as a BasicUiState in uiState:
 * Loading before the call, Error through the onError callback, and Loaded after success. The
 * fetched list is stored in notifications before Loaded is posted, so an observer reacting to
 * Loaded reads the new list.
 */
package com.garvovik.letsgo.car.driver.ui.notification

import androidx.lifecycle.MutableLiveData

import com.garvovik.letsgo.car.driver.commons.BasicUiState
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import com.garvovik.letsgo.car.driver.network.dto.notifications.NotificationsDto

class NotificationsViewModel(val serverCaller: ServerCaller) {

    val uiState = MutableLiveData<BasicUiState>()
    var notifications = listOf<NotificationsDto.NotificationDto>()


    fun getNotifications() {
        makeNetworkCall(before = {
            uiState.value = BasicUiState.Loading
        }, onError = {
            uiState.value = BasicUiState.Error
        }){
            val requestDto = NotificationsDto.RequestDto(0, 20)
            val notificationsResponse = serverCaller.getNotifications(requestDto)
            notifications = notificationsResponse.notifications
            uiState.postValue(BasicUiState.Loaded)
        }
    }
}
