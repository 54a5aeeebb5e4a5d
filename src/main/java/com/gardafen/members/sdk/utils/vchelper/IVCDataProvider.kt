/*
 * Lets helper code reach a single view controller's views, screen, request, activity and
 * navigation through one interface instead of the controller itself.
 */
package com.gardafen.members.sdk.utils.vchelper

import android.view.View
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Screen

/**
 * The state of a view controller that its helpers read (BaseViewController.getVcDataProvider()).
 */
interface IVCDataProvider {
    /**
     * A LinkedHashMap keeps the views in the order they were put in, each under a string key.
     */
    val fields: LinkedHashMap<String, View>
    val screen: Screen
    /**
     * Nullable, so readers must handle a controller that has no request.
     */
    val urlRequest: URLRequest?
    val mainAct: MainActivity
    val baseController: BaseViewController
    val navigationController: NavigationController
}
