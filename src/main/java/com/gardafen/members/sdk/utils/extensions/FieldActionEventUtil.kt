package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Field
import org.json.JSONArray
import org.json.JSONObject

/**
 * The action event states of a field: the "actionEventStates" array of its field data (each
 * entry names an event and the states, with their "tags" and "properties", it applies).
 */
object FieldActionEventUtil {

    private const val FIELD_DATA = "field_data"
    private const val ACTION_EVENT_STATES = "actionEventStates"

    /** The field's action event states, or null when its field data has none. */
    @JvmStatic
    fun getActionEventStates(field: Field): JSONArray? =
        (field.data?.get(FIELD_DATA) as? JSONObject)?.optJSONArray(ACTION_EVENT_STATES)

    /** Replaces the field's action event states (null removes them). */
    @JvmStatic
    fun setActionEventStates(field: Field, states: JSONArray?) {
        val fieldData = field.data[FIELD_DATA] as? JSONObject ?: JSONObject().also { field.data[FIELD_DATA] = it }
        if (states == null) {
            fieldData.remove(ACTION_EVENT_STATES)
        } else {
            fieldData.put(ACTION_EVENT_STATES, states)
        }
    }

    /** The tags of a "|"-joined tag string, or null when it names none. */
    @JvmStatic
    fun parseTags(tags: String?): List<String>? =
        tags?.split('|')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
}
