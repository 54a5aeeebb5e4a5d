package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/** Reads the text of a message with its sender and time. */
class MessagingBubbleTextAccessibilityDelegate(
    private val view: View,
    private val text: String?,
    private val userName: String?,
    private val timestamp: String? = null,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.contentDescription = messageDescription(text, userName, timestamp)
    }
}
