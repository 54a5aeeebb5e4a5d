package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant

/** The view of one message of a message room. */
interface MessagingBubble {
    val chatMessage: ChatMessage
    val viewField: Field

    /** Shows the participant's avatar (its image, or the initials of its name). */
    fun setAvatarImage(participant: ChatParticipant?)

    /** Shows the app's drawable of that name as the avatar, e.g. "chat_avatar". */
    fun setAvatarImage(fileName: String)
}
