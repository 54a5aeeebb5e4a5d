/*
 * Reads a room's permission flags from JSON and fills each missing flag with its default, so only
 * the flags that are sent change behaviour.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the user may do in a message room, from the "configuration" screen or response data.
 * A missing flag allows.
 */
data class MessageRoomConfig(
    val isWritingAllowed: Boolean,
    val isInputHidden: Boolean,
    val isCameraAllowed: Boolean,
    val isPhotoLibraryAllowed: Boolean,
    val allowedFileTypes: List<String>?,
) {
    companion object Factory : JsonDeserializable<MessageRoomConfig> {
        override fun fromJsonOrNull(json: JSONObject): MessageRoomConfig? {
            // An empty object means no configuration: {} gives null, while {"is_input_hidden":
            // true} gives a config with everything else allowed.
            if (json.length() == 0) return null
            return MessageRoomConfig(
                isWritingAllowed = json.optBoolean("is_writing_allowed", true),
                isInputHidden = json.optBoolean("is_input_hidden", false),
                isCameraAllowed = json.optBoolean("is_camera_allowed", true),
                isPhotoLibraryAllowed = json.optBoolean("is_photo_library_allowed", true),
                allowedFileTypes = json.optJSONArray("allowed_file_types")?.toStringList(),
            )
        }

        /**
         * Keeps the array's order. A missing "allowed_file_types" gives null rather than an empty
         * list, so the two cases stay distinct.
         */
        private fun JSONArray.toStringList(): List<String> = List(length()) { optString(it) }
    }
}
