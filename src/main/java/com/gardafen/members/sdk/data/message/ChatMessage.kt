/*
 * Builds a ChatMessage from a bubble Field. The ids come from its field data, and the attachments
 * come from getAttachments, turned into AttachmentData in array order. The field itself travels
 * inside ChatMessageData.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.getAttachments
import com.gardafen.members.sdk.utils.fieldData

/**
 * A message of a message room, read from the field data of its bubble field:
 * `{"message_id": 12, "participant_id": 3, "timestamp": "2024-05-01T10:00:00+0000",
 *   "is_first_unread": false, "attachments": [...] | "attachment": {...}}`.
 */
data class ChatMessage(
    val messageId: Int?,
    val participantId: Int?,
    val data: ChatMessageData,
) {
    /**
     * Returns the same array as data.attachmentData, not a copy.
     */
    val attachmentData: Array<AttachmentData>?
        get() = data.attachmentData

    companion object {
        @JvmStatic
        fun fromField(field: Field): ChatMessage {
            // May be null; then both ids and the timestamp are null and isFirstUnread is false.
            val json = field.fieldData
            val attachments = field.getAttachments()?.let { array ->
                Array(array.length()) { AttachmentData.fromJson(array.getJSONObject(it)) }
            }
            // Each id is checked with has/isNull, so a missing or JSON-null id stays null instead
            // of becoming optInt's 0.
            return ChatMessage(
                messageId = json?.takeIf { it.has("message_id") && !it.isNull("message_id") }?.optInt("message_id"),
                participantId = json?.takeIf { it.has("participant_id") && !it.isNull("participant_id") }
                    ?.optInt("participant_id"),
                data = ChatMessageData(
                    field = field,
                    attachmentData = attachments,
                    isFirstUnread = json?.optBoolean("is_first_unread") ?: false,
                    timestamp = json?.optStringOrNull("timestamp"),
                ),
            )
        }
    }
}
