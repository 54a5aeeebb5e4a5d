/*
 * Picks a bubble's caption: system messages use the first attachment's description, and others
 * prefer non-empty message text, falling back to that description.
 */
package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.message.ChatMessageData
import com.gardafen.members.sdk.utils.isSystemMessage

fun AttachmentBubble.getAttachmentBubbleDescription(chatMessage: ChatMessageData): String? {
    val attachment = chatMessage.attachmentData?.firstOrNull()
    return when {
        chatMessage.field.isSystemMessage -> attachment?.description
        !chatMessage.field.text.isNullOrEmpty() -> chatMessage.field.text
        else -> attachment?.description
    }
}
