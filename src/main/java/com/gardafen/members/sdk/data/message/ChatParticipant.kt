package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * A participant of a message room, from the room's "participants" screen data or a message's
 * "participant" field data. [type] is "Member" for the user and "SystemUser" for automatic
 * messages.
 */
data class ChatParticipant(
    val id: Int?,
    val type: String?,
    val name: String?,
    val formattedName: String?,
    val avatarUrl: String?,
    val avatarColor: String?,
    val avatarTextColor: String?,
) {
    companion object Factory : JsonDeserializable<ChatParticipant> {
        /** The participant shown with an auto response when the room has no SystemUser. */
        @JvmField
        val AUTO_RESPONSE_PARTICIPANT = ChatParticipant(
            id = null,
            type = "SystemUser",
            name = "Auto Response",
            formattedName = "Auto Response",
            avatarUrl = null,
            avatarColor = null,
            avatarTextColor = null,
        )

        @JvmStatic
        fun fromJson(json: JSONObject): ChatParticipant {
            val name = json.optStringOrNull("name")
            return ChatParticipant(
                id = if (json.has("id") && !json.isNull("id")) json.optInt("id") else null,
                type = json.optStringOrNull("type"),
                name = name,
                formattedName = json.optStringOrNull("formatted_name") ?: name,
                avatarUrl = json.optStringOrNull("avatar_url"),
                avatarColor = json.optStringOrNull("avatar_color"),
                avatarTextColor = json.optStringOrNull("avatar_text_color"),
            )
        }

        /** Null when the object names no participant (neither id nor name). */
        override fun fromJsonOrNull(json: JSONObject): ChatParticipant? =
            if (json.has("id") || json.has("name")) fromJson(json) else null
    }
}

internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
