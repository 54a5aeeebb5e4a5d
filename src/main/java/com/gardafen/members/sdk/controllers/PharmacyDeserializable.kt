/*
 * Turns one search-result JSON object into a Pharmacy: each coordinate comes from its short key,
 * else its address key, else -1.0; the id stays text unless JSON null.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * Reads a pharmacy of the "Pharmacies" search result: "lat"/"lng", else "Address|Latitude" /
 * "Address|Longitude" (numbers or numeric texts; -1.0 when missing), and "pharmacy_id".
 */
object PharmacyDeserializable : JsonDeserializable<Pharmacy> {

    override fun fromJsonOrNull(json: JSONObject): Pharmacy {
        return Pharmacy(
            lat = coordinate(json, "lat", "Address|Latitude"),
            lng = coordinate(json, "lng", "Address|Longitude"),
            pharmacy_id = json.opt("pharmacy_id")?.takeIf { it != JSONObject.NULL }?.toString(),
            rawData = json,
        )
    }

    /**
     * E.g. {"lat": "n/a", "Address|Latitude": 48} gives 48.0, because text that does not parse
     * falls through to the fallback key.
     */
    private fun coordinate(json: JSONObject, key: String, fallbackKey: String): Double =
        number(json.opt(key)) ?: number(json.opt(fallbackKey)) ?: -1.0

    /**
     * JSON null, absent keys and any other type give null.
     */
    private fun number(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }
}
