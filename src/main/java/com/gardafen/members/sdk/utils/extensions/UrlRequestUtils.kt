/*
 * Adds a location's latitude, longitude and accuracy to a URLRequest's params, starting from a new
 * URLRequest when the receiver is null.
 */
@file:JvmName("UrlRequestUtils")

package com.gardafen.members.sdk.utils.extensions

import android.location.Location

import com.gardafen.members.sdk.api.URLRequest

private const val LATITUDE_KEY = "geoLat"
private const val LONGITUDE_KEY = "geoLon"
private const val ACCURACY_KEY = "geoAccuracy"

fun URLRequest?.initIfNeeded(): URLRequest {
    return this ?: URLRequest()
}

fun URLRequest?.addLocationData(location: Location): URLRequest {
    // Writes land on the receiver itself when it is non-null, so the caller's request is changed
    // in place.
    val result = initIfNeeded()
    result.params[LATITUDE_KEY] = location.latitude
    result.params[LONGITUDE_KEY] = location.longitude
    result.params[ACCURACY_KEY] = location.accuracy
    return result
}
