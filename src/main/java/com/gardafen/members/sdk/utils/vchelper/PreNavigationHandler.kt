package com.gardafen.members.sdk.utils.vchelper

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.addLocationData

class PreNavigationHandler(
    private val vcDataProvider: IVCDataProvider
) {

    private val urlRequest: URLRequest?
        get() = vcDataProvider.urlRequest

    private val mainAct: MainActivity
        get() = vcDataProvider.mainAct

    private val baseController: BaseViewController
        get() = vcDataProvider.baseController

    private val navigationController: NavigationController
        get() = vcDataProvider.navigationController

    /**
     * Handle all pre navigation actions
     * @param action Which action using
     * @param screen On screen
     * @param r Implement when handle with pre navigation successfully
     * @return return TRUE if a pre navigation action was started
     */
    fun handlePreNavigation(action: Action, screen: BaseViewController?, r: Runnable?): Boolean {
        // With no pre-navigation steps, false tells the caller to carry out its own navigation.
        if (action.preNavigation.isNullOrEmpty()) {
            return false
        }

        // Close modal screen if present.
        if (action.preNavigation.contains("TDActionNavCloseModalScreen") && navigationController.parentNavController != null) {
            // Post-navigation waits for the hide callback, so any push happens after the modal is
            // gone.
            navigationController.parentNavController.hideModalScreen(true) {
                handlePostNavigation(action, screen, r)
            }
            return true
        }
        // Fetch user location inside screen scene.
        if (action.preNavigation.contains("TDActionNavGetGeolocation") && LocationHandler.locationPermissionGranted(mainAct)) {
            Logger.TDLogI(this, "Fetching geolocation")
            handlePreNavigationGeoLocation(r)
            return true
        }
        return false
    }

    /**
     * Handle all post navigation actions
     * @param action Which action using
     * @param newScreen Screen will be navigated
     * @param r Implement when handle with post navigation successfully
     */
    private fun handlePostNavigation(action: Action, newScreen: BaseViewController?, r: Runnable?) {
        if (action.postNavigation.isNullOrEmpty()) {
            return
        }

        if (action.postNavigation.contains("TDActionNavPushViewController")) {
            if (newScreen != null) {
                // This repeats the pre-navigation check so the screen goes onto the parent
                // controller whose modal was just hidden.
                if (action.preNavigation.contains("TDActionNavCloseModalScreen") && navigationController.parentNavController != null) {
                    navigationController.parentNavController.pushViewController(newScreen, true)
                } else {
                    navigationController.pushViewController(newScreen, true)
                }
            } else if (r != null) {
                r.run()
            }
        }
    }

    /**
     * Retrieves the last location and adds it to the URL request. The completion block is
     * run after a failed or a successful location lookup.
     */
    private fun handlePreNavigationGeoLocation(onPreNavigationHandled: Runnable?) {
        // Both the failure and success callbacks run the completion. The third callback does
        // nothing.
        mainAct.locationHandler.getLastLocation(
            baseController,
            {
                Logger.TDLogI(this@PreNavigationHandler, "Failed to get geolocation")
                if (onPreNavigationHandled != null) {
                    onPreNavigationHandled.run()
                }
            },
            {
            }
        ) {
            val location = mainAct.locationHandler.lastFetchedLocation
            location?.let {
                Logger.TDLogI(this@PreNavigationHandler, "Successfully retrieved geolocation")
                urlRequest.addLocationData(location)
            }
            // This runs even without a location, so navigation continues and the request gets no
            // location data.
            onPreNavigationHandled?.run()
        }
    }
}
