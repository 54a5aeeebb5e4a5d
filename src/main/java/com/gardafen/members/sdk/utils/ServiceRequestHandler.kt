package com.gardafen.members.sdk.utils

/**
 * Carries out the requests of [ServiceRequest.execute]: each request method asks the member for
 * what is missing, and [goToNext] is called once the request's need is met.
 */
interface ServiceRequestHandler {
    fun requestPermissionsVideo(request: ServiceRequest)

    fun requestPermissionLocation(request: ServiceRequest)

    /** [e] tells why the location services are not available (a resolvable one can prompt). */
    fun requestServiceLocation(request: ServiceRequest, e: Exception)

    fun requestServiceBluetooth(request: ServiceRequest)

    fun goToNext(request: ServiceRequest)
}
