/*
 * On invoke, asks the activity to request notification permission, passing the activity's own
 * notificationsPermissionsCallBack.
 */
package com.garvovik.letsgo.car.driver.ui.map

class RequestNotificationPermissionCallback(val activity: MapsActivity) : () -> Unit {
    override fun invoke() {
        activity.requestNotificationPermission(activity.notificationsPermissionsCallBack)
    }
}
