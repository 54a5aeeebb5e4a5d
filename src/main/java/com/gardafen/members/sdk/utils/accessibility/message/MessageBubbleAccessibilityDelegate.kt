package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Reads a chat bubble as one item: its text, then the time it was sent ([timestamp], settable
 * when the bubble works out the time itself).
 */
class MessageBubbleAccessibilityDelegate(
    private val label: TextView,
    var timestamp: String?,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.contentDescription = messageDescription(label.text?.toString(), null, timestamp)
    }
}

/** "<user>: <text>, <time>", leaving out the parts that are missing. */
internal fun messageDescription(text: String?, userName: String?, timestamp: String?): String =
    buildString {
        if (!userName.isNullOrEmpty()) append(userName).append(": ")
        if (!text.isNullOrEmpty()) append(text)
        if (!timestamp.isNullOrEmpty()) {
            if (isNotEmpty()) append(", ")
            append(timestamp)
        }
    }
