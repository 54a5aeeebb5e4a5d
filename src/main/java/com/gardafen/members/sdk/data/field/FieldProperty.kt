/*
 * Turns one JSON entry of an action-event state into a typed property. The type string is looked
 * up among the Type entries, and the value is kept as text for the view code to read.
 */
package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * One change an action-event state makes to a view: `{"type": "image", "value": "icn_done"}`.
 */
data class FieldProperty(
    val type: Type,
    val value: String?,
) {
    /**
     * string is the exact JSON spelling of each type.
     */
    enum class Type(override val string: String) : StringRepresentable {
        CLEAR_INPUT("clearInput"),
        UPDATE_DROPDOWN_INPUT("updateDropdownInput"),
        IS_ENABLED("isEnabled"),
        IMAGE("image"),
        TINT_COLOR("tintColor"),
        UPDATE_ACTION_EVENT_STATES("updateActionEventStates");

        companion object Factory : EnumFactory<Type>(Type::class)
    }

    /** Reads `{"type", "value"}`; null for an unknown type. */
    companion object Factory : JsonDeserializable<FieldProperty> {
        override fun fromJsonOrNull(json: JSONObject): FieldProperty? {
            val type = Type.Factory.fromStringOrNull(json.optString("type", "")) ?: return null
            // A value of any JSON type becomes text, e.g. true gives "true". A missing key and
            // JSON null both give null.
            val value = if (json.has("value") && !json.isNull("value")) json.opt("value")?.toString() else null
            return FieldProperty(type, value)
        }
    }
}
