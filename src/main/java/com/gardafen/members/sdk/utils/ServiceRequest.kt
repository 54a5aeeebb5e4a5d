package com.gardafen.members.sdk.utils

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status

/**
 * A permission or a device service a screen can require, named by [key] in the screen data's
 * "required" list.
 */
enum class ServiceRequest(val key: String) {
    PERMISSIONS_VIDEO("permissions_video"),
    PERMISSION_LOCATION("permission_location"),
    SERVICE_LOCATION("service_location"),
    SERVICE_BLUETOOTH("service_bluetooth");

    /**
     * Calls [ServiceRequestHandler.goToNext] when the need is already met, otherwise the
     * handler's request method for this need.
     */
    fun execute(handler: ServiceRequestHandler, activity: Context) {
        when (this) {
            PERMISSIONS_VIDEO -> {
                val granted = Constants.VIDEO_PERMISSIONS.all {
                    ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
                }
                if (granted) handler.goToNext(this) else handler.requestPermissionsVideo(this)
            }
            PERMISSION_LOCATION -> {
                val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) handler.goToNext(this) else handler.requestPermissionLocation(this)
            }
            SERVICE_LOCATION -> {
                if (LocationHandler.locationServicesEnabled(activity)) {
                    handler.goToNext(this)
                } else {
                    handler.requestServiceLocation(this, locationServicesOff(activity))
                }
            }
            SERVICE_BLUETOOTH -> {
                if (Misc.isBluetoothEnabled()) handler.goToNext(this) else handler.requestServiceBluetooth(this)
            }
        }
    }

    /**
     * Location services are off: resolvable by the system's location settings. That page always
     * returns RESULT_CANCELED, so its result is reported as the Play services dialog reports it:
     * RESULT_OK when location services are on as the page returns.
     */
    private fun locationServicesOff(context: Context): ResolvableApiException {
        val settings = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
        )
        return object : ResolvableApiException(
            Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location services are off.", settings)
        ) {
            override fun startResolutionForResult(activity: Activity, requestCode: Int) {
                val mainAct = activity as MainActivity
                val callback = mainAct.activityResultCallback
                mainAct.setActivityResultCallback { code, result, data ->
                    val enabled = code == requestCode && LocationHandler.locationServicesEnabled(activity)
                    callback?.onActivityResult(code, if (enabled) Activity.RESULT_OK else result, data)
                }
                super.startResolutionForResult(activity, requestCode)
            }
        }
    }
}
