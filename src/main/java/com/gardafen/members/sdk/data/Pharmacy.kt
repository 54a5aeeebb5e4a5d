package com.gardafen.members.sdk.data

import com.google.android.gms.maps.model.Marker
import org.json.JSONObject

/**
 * A pharmacy of a search result: its place (-1.0 when unknown), its id, the marker that shows it
 * on the map, and the result object it was read from (the very instance of the screen data).
 * Two pharmacies are the same only when they are the same object.
 */
class Pharmacy(
    val lat: Double,
    val lng: Double,
    val pharmacy_id: String?,
    val rawData: JSONObject,
) {
    var marker: Marker? = null

    override fun toString(): String = "Pharmacy(pharmacy_id=$pharmacy_id, lat=$lat, lng=$lng)"
}
