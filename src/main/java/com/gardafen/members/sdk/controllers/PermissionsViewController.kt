/*
 * Walks a screen through a queue of permission and device-service requests, one at a time.
 * setupScreenWithData fills the queue from the screen data's "required" array, and a tap on the
 * field named requestServicesButton calls performRequests, which executes the head request with
 * this controller as its handler. Each request method records requestCurrent, then waits for a
 * permission callback, an activity result or a Bluetooth state broadcast; on success goToNext
 * drops that request and starts the next, and an empty queue calls screenActionRequested. Grants
 * and denials of video and location permissions are also passed to each PermissionConsumer among
 * the screen's fields and the navigation controller's controllers, and onboarding mode is on from
 * onStart until the pop transition.
 */
package com.gardafen.members.sdk.controllers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager

import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.Constants
import com.gardafen.members.sdk.utils.all
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ServiceRequest
import com.gardafen.members.sdk.utils.ServiceRequestHandler
import com.gardafen.permission.PermissionConsumer
import com.gardafen.permission.PermissionType

import java.util.HashMap

import org.json.JSONArray

open class PermissionsViewController : BaseViewController(), ServiceRequestHandler {

    /**
     * Pending requests in the order listed in "required"; only goToNext removes one, so a denied
     * or dismissed request stays at the head and is tried again by the next performRequests.
     */
    protected val requests: MutableList<ServiceRequest> = mutableListOf()
    /**
     * The request awaiting a result; the Bluetooth receiver and the location-service callback act
     * only while it equals their own service, and goToNext resets it to null.
     */
    private var requestCurrent: ServiceRequest? = null

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && (action == BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (requestCurrent == ServiceRequest.SERVICE_BLUETOOTH && Misc.isBluetoothEnabled()) {
                    Logger.TDLogI(this, "bluetooth service enabled")
                    // Unregistering here, with goToNext then clearing requestCurrent, keeps
                    // onStartPopTransition from unregistering the receiver a second time.
                    activity.unregisterReceiver(this)
                    requestCurrent?.let {
                        goToNext(it)
                    }
                }
            }
        }
    }

    override fun requestPermissionsVideo(request: ServiceRequest) {
        Logger.TDLogI(this, "requesting permissions: video")
        requestCurrent = request
        // Setting the callback replaces any earlier one, so only the latest request sees results;
        // code 56789 ties the result to this call, and every entry of grantResults must be
        // granted.
        mainAct.setOnRequestPermissionResultCallback { requestCode, _, grantResults ->
            if (requestCode == 56789 && grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Logger.TDLogI(this, "Video permissions granted")
                permissionConsumers.forEach {
                    it.onPermissionGranted(PermissionType.VIDEO)
                }
                requestCurrent?.let {
                    goToNext(it)
                }
            } else {
                permissionConsumers.forEach {
                    it.onPermissionDenied(PermissionType.VIDEO)
                }
            }
        }
        mainAct.requestPermissions(Constants.VIDEO_PERMISSIONS.toTypedArray(), 56789)
    }

    /**
     * Recomputed on each read from all screen fields plus the navigation controller's controllers,
     * keeping only those that implement PermissionConsumer.
     */
    protected val permissionConsumers: List<PermissionConsumer>
        get() {
            val consumers = screenData.fields.all() + navigationController.controllers
            return consumers.filterIsInstance<PermissionConsumer>()
        }

    override fun goToNext(request: ServiceRequest) {
        requests.remove(request)
        requestCurrent = null
        performRequests()
    }

    override fun requestServiceBluetooth(request: ServiceRequest) {
        Logger.TDLogI(this, "requesting service: bluetooth")
        requestCurrent = request
        // The receiver is registered before the enable prompt opens; the prompt's result under
        // code 1 is not read here, so progress comes only from the state broadcast.
        activity.registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(intent, 1)
    }

    @SuppressLint("NewApi")
    override fun requestPermissionLocation(request: ServiceRequest) {
        Logger.TDLogI(this, "requesting permission: location")
        requestCurrent = request
        // Only the first grant result is checked, since a single permission is requested under
        // code 12345.
        mainAct.setOnRequestPermissionResultCallback { requestCode, _, grantResults: IntArray ->
            if (requestCode == 12345 && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.TDLogI(this, "location permission granted")
                permissionConsumers.forEach {
                    it.onPermissionGranted(PermissionType.LOCATION)
                }
                requestCurrent?.let {
                    goToNext(it)
                }
            } else {
                permissionConsumers.forEach {
                    it.onPermissionDenied(PermissionType.LOCATION)
                }
            }
        }
        mainAct.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 12345)
    }

    override fun requestServiceLocation(request: ServiceRequest, e: Exception) {
        // Only a resolvable failure can open the system dialog; any other exception returns at
        // once and leaves the request queued.
        if (e !is ResolvableApiException) return
        Logger.TDLogI(this, "requesting service: location")
        requestCurrent = request
        try {
            mainAct.setActivityResultCallback { requestCode, resultCode, _ ->
                if (requestCode == 357418) {
                    // The result is accepted only with RESULT_OK while location service is still
                    // current; a cancelled dialog leaves the request queued for the next tap.
                    if (resultCode == Activity.RESULT_OK && requestCurrent == ServiceRequest.SERVICE_LOCATION) {
                        Logger.TDLogI(this, "location services enabled")
                        requestCurrent?.let {
                            goToNext(it)
                        }
                    }
                }
            }
            // Show the resolution dialog; the result arrives in the callback set above.
            e.startResolutionForResult(mainAct, 357418)
        } catch (sendEx: IntentSender.SendIntentException) {
            // Ignore the error.
        }

    }

    override fun setupScreenWithData(screen: Screen?) {
        super.setupScreenWithData(screen)
        setRequests()
        val requestServicesButton = Field.getFieldByName(screenData.fields, "requestServicesButton")

        if (null != requestServicesButton) {
            // Each tap restarts from the head of the queue.
            requestServicesButton.setClickActionListener {
                performRequests()
            }
        }
    }

    /**
     * Only the head runs here; later ones start from goToNext after it succeeds. An empty queue,
     * as with no "required" array, goes straight to screenActionRequested.
     */
    protected fun performRequests() {
        if (requests.isNotEmpty()) {
            val request = requests.first()
            request.execute(this, activity)
        } else {
            screenActionRequested()
        }
    }

    /**
     * Appends matching requests; a missing or non-array "required" adds nothing, and non-string
     * entries or keys matching no ServiceRequest are skipped.
     */
    private fun setRequests() {
        val required = Misc.screenDataObject(screenData, "required")
        if (required !is JSONArray) return
        Logger.TDLogI(this, "required: $required")
        for (key in JSON.toList(required)) {
            if (key is String) {
                val request = ServiceRequest.values().find { it.key == key }
                if (request != null) {
                    requests.add(request)
                }
            }
        }
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        // Undoes the onboarding mode switched on in onStart.
        mainAct.setUserOnboarding(false)
        // A Bluetooth request still waiting for the adapter has its receiver registered.
        if (requestCurrent == ServiceRequest.SERVICE_BLUETOOTH) activity.unregisterReceiver(bluetoothReceiver)
    }

    override fun onStart(
        activityType: ScreenActivityType,
        metaData: HashMap<ScreenTransitionDataKey, Any?>?
    ) {
        super.onStart(activityType, metaData)
        mainAct.setUserOnboarding(true)
    }

    companion object {
        const val NAME = "PermissionsViewController"
    }
}
