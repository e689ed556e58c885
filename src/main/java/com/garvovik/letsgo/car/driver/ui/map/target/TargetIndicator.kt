/*
 * Shows a driver's ongoing targets as a list on the map and runs the prize-claim and new-target
 * dialogs. The view inflates its layout and starts hidden. Call setupObservers with the activity
 * before showTargets: showTargets asks the view model to load the unclaimed and ongoing targets,
 * and the results come back through those observers. When ongoing loading ends, the list is
 * rebuilt. When the unclaimed lookup ends, a claim dialog opens, or else the new-target dialogs
 * open one after another.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.makeGone
import com.garvovik.letsgo.car.driver.commons.makeVisible
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity

class TargetIndicator(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {


    private val viewModel: TargetIndicatorViewModel
    /**
     * Set when the new-target dialog chain starts and never cleared, so the chain runs at most
     * once per view, whichever observer reaches it first.
     */
    private var newTargetsShown = false
    private val rootView: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.rootView)
    }
    private val targetsLayout: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.targets_layout)
    }

    init {
        inflate(context, R.layout.target_indicator, this)
        viewModel = TargetIndicatorViewModel(Global.serverCaller)
        makeGone()

        viewModel.defaultPrizeMessage = context.getString(R.string.default_prize_message)

        viewModel.newTargetMessage = context.getString(R.string.default_new_target_message)
    }

    /**
     * Replaced by the activity's inflater in setupObservers; both dialogs are built with it.
     */
    var inflater = LayoutInflater.from(context)
    fun setupObservers(activity: MapsActivity) {
        this.viewModel.isLoading.observe(activity, {

            // Comparing with false means a null or true loading value skips the rebuild.
            if (it == false) {
                populateDriverTargets()
            }
        })

        this.viewModel.getUnclaimedLoading.observe(activity, {
            val unclaimedDriverTarget = viewModel.unclaimedDriverTarget
            if (it == false) {
                // A waiting prize takes priority; new targets are offered only when nothing is
                // left to claim.
                if (unclaimedDriverTarget != null) {
                    showClaimTargetPrizeDialog(unclaimedDriverTarget)
                } else {
                    if (viewModel.newTargets.isNotEmpty() && !newTargetsShown) {
                        newTargetsShown = true
                        showNewTargetDialog(0)
                    }
                }
            }
        })

        inflater = activity.layoutInflater
    }

    private fun populateDriverTargets() {
        // With no ongoing targets the whole indicator hides, and the new-target check below is
        // skipped too.
        if (viewModel.ongoingTargets.isEmpty()) {
            makeGone()
            return
        }

        // Clearing first keeps repeated loads from stacking duplicate rows.
        targetsLayout.removeAllViews()

        viewModel.ongoingTargets.forEachIndexed { index, driverTarget ->
            val targetItemView = inflate(context, R.layout.target_item, null)
            targetItemView.id = ((0..999999999).random())
            val targetItem = TargetItem(targetItemView, targetsLayout)
            targetItem.setTargetInfo(driverTarget)
            targetsLayout.addView(targetItemView)
            // Dividers go only between rows: three targets get two dividers and none after the
            // last.
            if (index < viewModel.ongoingTargets.size - 1) {
                val view = View(context)
                view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
                view.setBackgroundColor(Color.parseColor("#e5e8eb"))
                targetsLayout.addView(view)
            }
        }

        // Show the new targets once if there are any and no target prize is waiting to be claimed
        if (viewModel.newTargets.isEmpty()) {
            return
        }
        if (viewModel.unclaimedDriverTarget == null && !newTargetsShown) {
            newTargetsShown = true
            showNewTargetDialog(0)
        }
    }

    fun hideTargets() {
        makeGone()
    }

    fun showTargets() {
        // Both requests are only started here; the view is shown before their results arrive.
        viewModel.getUnclaimedDriverTarget()
        viewModel.getOngoingDriverTargets()
        makeVisible()
    }


    private fun showClaimTargetPrizeDialog(target: ExtendedDriverTargetDto) {
        // Without a prize amount or a target id, no claim dialog is shown.
        val prizeAmount = target.driverTarget.prizeAmount ?: return
        val driverTargetId = target.driverTarget.id ?: return
        val rideNumbers = target.target.noOfRides
        val message = target.target.messages.prizeMessage ?: viewModel.defaultPrizeMessage
        ClaimTargetDialog(context, inflater).showClaimTargetDialog(
            prizeAmount.toString(),
            rideNumbers,
            message
        ) {
            // The claim is sent only from the dialog's callback, using the id captured above.
            viewModel.claimDriverTargetPrize(driverTargetId)
        }
    }


    private fun showNewTargetDialog(index: Int) {
        // A null entry stops the chain at that index.
        val target = viewModel.newTargets[index] ?: return
        val message = target.messages.newTargetMessage ?: viewModel.newTargetMessage

        NewTargetDialog(context, inflater).showNewTargetDialog(
            target,
            message
        ) {
            // Each callback marks its target seen and then opens the next one. With two targets,
            // index 0 opens index 1, and its callback empties the list.
            viewModel.setNewTargetToSeen(target.id)
            if (index < viewModel.newTargets.size - 1) {
                showNewTargetDialog(index + 1)
            } else {
                viewModel.newTargets = emptyList()
            }
        }
    }
}
