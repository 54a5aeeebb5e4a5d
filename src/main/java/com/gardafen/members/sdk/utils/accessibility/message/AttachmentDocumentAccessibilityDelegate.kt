/*
 * Builds one spoken description for a document attachment from the message's description and the
 * first attachment's extension, then adds the sender and time through messageDescription.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.utils.extensions.StringUtils

/** Reads a document of a message: its description and type, the sender and the time. */
class AttachmentDocumentAccessibilityDelegate(
    private val view: View,
    private val userName: String?,
    private val description: String?,
    private val attachments: Array<AttachmentData>,
    private val timestamp: String?,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val extension = attachments.firstOrNull()?.attachmentExtension
        // Either part may drop out, and an extension such as pdf is upper-cased first. A blank
        // description together with a null extension leaves an empty text, so only the sender and
        // time are read.
        val text = listOfNotNull(
            description?.takeIf(String::isNotBlank),
            extension?.let { StringUtils.localized("%s document", it.uppercase()) },
        ).joinToString(", ")
        info.contentDescription = messageDescription(text, userName, timestamp)
        info.isClickable = true
    }
}
