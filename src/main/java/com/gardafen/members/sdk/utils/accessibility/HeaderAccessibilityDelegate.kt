/*
 * Marks the host as a heading on top of the node info the default delegate builds, so screen
 * readers announce it as one.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/** Marks [view] as a heading for screen readers. */
class HeaderAccessibilityDelegate(private val view: View) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.isHeading = true
    }
}
