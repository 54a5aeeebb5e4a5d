package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import org.json.JSONObject

/**
 * One attachment of a message: an image ("image") or a document ("document") the server keeps,
 * with the action that opens it.
 */
data class AttachmentData(
    val action: Action?,
    val description: String?,
    val attachmentExtension: String?,
    val fileSizeBytes: Long?,
    val type: String?,
    val url: String?,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): AttachmentData = AttachmentData(
            action = json.optJSONObject("action")?.let { ScreenParser.parseAction(it) },
            description = json.optStringOrNull("description"),
            attachmentExtension = json.optStringOrNull("extension"),
            fileSizeBytes = if (json.has("file_size") && !json.isNull("file_size")) json.optLong("file_size") else null,
            type = json.optStringOrNull("type"),
            url = json.optStringOrNull("url"),
        )
    }
}
