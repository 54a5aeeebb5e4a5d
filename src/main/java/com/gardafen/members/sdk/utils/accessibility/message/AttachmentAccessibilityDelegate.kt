/*
 * Builds one spoken description for a message's image attachments. It combines a localized count,
 * any non-blank descriptions, and the shared messageDescription format with sender and time.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.utils.extensions.StringUtils

/** Reads the images of a message: how many, their descriptions, the sender and the time. */
class AttachmentAccessibilityDelegate(
    private val view: View,
    private val userName: String?,
    private val attachments: Array<AttachmentData>,
    private val timestamp: String?,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // For three images described "Receipt", blank and null, only "Receipt" is kept, giving the
        // localized count text followed by ": Receipt".
        val descriptions = attachments.mapNotNull { it.description?.takeIf(String::isNotBlank) }
        val text = StringUtils.localized("%s images", attachments.size.toString()) +
            (if (descriptions.isEmpty()) "" else ": " + descriptions.joinToString(", "))
        info.contentDescription = messageDescription(text, userName, timestamp)
        info.isClickable = true
    }
}
