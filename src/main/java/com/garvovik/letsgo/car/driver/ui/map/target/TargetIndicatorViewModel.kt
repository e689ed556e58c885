/*
 * Holds driver target data fetched from the server and one loading flag per request for the map
 * target screen. Each method wraps one ServerCaller request in makeNetworkCall, posting true to
 * its flag in before and false in after. Results go into plain vars rather than LiveData, so
 * observers should reread the fields when a flag turns false. Claiming a prize fetches the
 * unclaimed target again afterwards.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

import androidx.lifecycle.MutableLiveData
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall

class TargetIndicatorViewModel(val serverCaller: ServerCaller) {

    /**
     * Set from each getUnclaimedDriverTarget response, so it can become null again if the server
     * returns none.
     */
    var unclaimedDriverTarget: ExtendedDriverTargetDto? = null
    var ongoingTargets: List<ExtendedDriverTargetDto> = listOf()

    // Loading variables.
    val isLoading = MutableLiveData<Boolean>()
    /**
     * getUnclaimedDriverTarget posts to this flag, and so does a prize claim, because the claim
     * refetches.
     */
    val getUnclaimedLoading = MutableLiveData<Boolean>()
    val setTargetToSeenLoading = MutableLiveData<Boolean>()
    val claimPrizeLoading = MutableLiveData<Boolean>()

    /**
     * Replaced as a whole, with no merging, on each getOngoingDriverTargets response.
     */
    var newTargets: List<TargetDto> = listOf()

    var defaultPrizeMessage: String = ""

    var newTargetMessage: String = ""

    fun getOngoingDriverTargets() {
        makeNetworkCall(
            before = {
                isLoading.postValue(true)
            },
            after = {
                isLoading.postValue(false)
            },
            backgroundWork = {
                serverCaller.getOngoingTargets(GetDriverOngoingTargetsRequestDto(3)).let {
                    ongoingTargets = it.ongoingDriverTargets
                    newTargets = it.newTargets
                    // Keep the previous message when the server sends none
                    newTargetMessage = it.newTargetMessage?.takeIf { message -> message.isNotBlank() } ?: newTargetMessage
                }
            }
        )
    }

    fun getUnclaimedDriverTarget() {
        makeNetworkCall(
            before = {
                getUnclaimedLoading.postValue(true)
            },
            after = {
                getUnclaimedLoading.postValue(false)
            },
            backgroundWork = {
                serverCaller.getUnclaimedDriverTarget().let {
                    this.unclaimedDriverTarget = it.extendedDriverTarget
                    // A null or blank message keeps the last non-blank value, as with
                    // newTargetMessage.
                    defaultPrizeMessage = it.defaultPrizeMessage?.takeIf { message -> message.isNotBlank() } ?: defaultPrizeMessage
                }
            }
        )
    }

    /**
     * The claim response is discarded. The refetch in after updates unclaimedDriverTarget and
     * defaultPrizeMessage.
     */
    fun claimDriverTargetPrize(driverTargetId: Long) {
        makeNetworkCall(
            before = {
                claimPrizeLoading.postValue(true)
            },
            after = {
                claimPrizeLoading.postValue(false)
                getUnclaimedDriverTarget()
            },
            backgroundWork = {
                serverCaller.claimDriverTargetPrize(ClaimDriverTargetRequestDto(driverTargetId))
            }
        )
    }

    fun setNewTargetToSeen(targetId: Long?) {
        // A null id returns before any request, so setTargetToSeenLoading is never posted.
        if (targetId == null) return

        makeNetworkCall(
            before = {
                setTargetToSeenLoading.postValue(true)
            },
            after = {
                setTargetToSeenLoading.postValue(false)
            },
            backgroundWork = {
                serverCaller.setNewTargetToSeen(SetNewTargetToSeenRequestDto(targetId))
            }
        )
    }
}
