/*
 * Fills in a message's attachments in its bubble: configureView first gets the field, message,
 * sender side, controller and colours, and setUpAccessibility then gets the sender name and
 * timestamp.
 */
package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.colormanager.ColorManager

/** The attachments of a message, shown in its bubble. */
interface AttachmentBubble {
    fun configureView(
        field: Field,
        chatMessage: ChatMessage,
        isUserMessage: Boolean,
        controller: BaseViewController,
        colorManager: ColorManager
    )

    /** Must follow [configureView]. */
    fun setUpAccessibility(userName: String?, timestamp: String?)
}
