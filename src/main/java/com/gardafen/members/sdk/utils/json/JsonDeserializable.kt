package com.gardafen.members.sdk.utils.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [T] from its JSON object, or null when the object does not describe one.
 */
interface JsonDeserializable<T> {
    fun fromJsonOrNull(json: JSONObject): T?

    /** Each object of the array that gives a [T]; other elements are skipped. */
    fun fromJsonOrNull(json: JSONArray): List<T>? {
        val list = ArrayList<T>()
        for (i in 0 until json.length()) {
            json.optJSONObject(i)?.let { fromJsonOrNull(it) }?.let { list.add(it) }
        }
        return list
    }
}
