package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field

/**
 * What a message bubble shows besides its text: the attachments, the send time (as the server
 * wrote it) and whether it is the first message the user has not read.
 */
data class ChatMessageData(
    val field: Field,
    val attachmentData: Array<AttachmentData>?,
    val isFirstUnread: Boolean,
    val timestamp: String?,
)
