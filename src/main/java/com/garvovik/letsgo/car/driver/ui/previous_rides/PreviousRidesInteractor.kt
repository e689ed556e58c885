/*
 * Loads the ride list for PreviousRidesActivity. onViewReady shows a progress dialog, then asks
 * ServerCaller for previous or ongoing rides with this interactor as the callback.
 * onRidesListReceived closes the dialog and hands the list to the view. Each error override also
 * closes the dialog first and then falls through to the NetworkInteractor default, so no failure
 * leaves the dialog up.
 */
package com.garvovik.letsgo.car.driver.ui.previous_rides

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.network.NetworkPresenter

class PreviousRidesInteractor(val view: PreviousRidesActivity, val serverCaller: ServerCaller): NetworkInteractor{
    override val presenter = NetworkPresenter(view)

    fun onViewReady(showPreviousRides: Boolean) {
        view.showProgressDialog(view.getString(R.string.getting_ride), view.getString(R.string.loading))
        // true fetches previous rides. false fetches ongoing rides, which the activity titles as
        // incoming requests.
        if (showPreviousRides){
            getPreviousRides()
        }else{
            getOngoingRides()
        }
    }

    override fun invalidRequest() {
        view.dismissProgressDialog()
        super.invalidRequest()
    }

    override fun onUnknownError() {
        view.dismissProgressDialog()
        super.onUnknownError()
    }

    override fun onConnectionError() {
        view.dismissProgressDialog()
        super.onConnectionError()
    }

    override fun onUnauthorized() {
        view.dismissProgressDialog()
        super.onUnauthorized()
    }

    fun getPreviousRides(){
        serverCaller.getPreviousRides(this)
    }

    fun onRidesListReceived(previousRides: ArrayList<RidesListResponse.RidesListDto>) {
        view.dismissProgressDialog()
        view.updateEntries(previousRides)
    }

    fun getOngoingRides(){
        serverCaller.getOngoingRides(this)
    }
}
