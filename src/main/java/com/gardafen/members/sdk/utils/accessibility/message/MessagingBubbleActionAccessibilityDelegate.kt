package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import android.widget.Button
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.chat.MessagingBubbleActionButton

/** Reads an action button of a message as a button: its title and action, and whether it is enabled. */
class MessagingBubbleActionAccessibilityDelegate(
    private val button: MessagingBubbleActionButton,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
        info.contentDescription = listOfNotNull(
            button.chatActionData.text?.takeIf(String::isNotBlank),
            button.chatActionData.actionText?.takeIf(String::isNotBlank),
        ).joinToString(", ")
        info.isEnabled = button.isActionEnabled()
    }
}
