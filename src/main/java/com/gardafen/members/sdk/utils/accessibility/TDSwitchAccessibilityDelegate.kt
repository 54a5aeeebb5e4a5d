/*
 * Overrides the class name, checkability and checked state of the default node, so this custom
 * switch view is announced as the platform Switch.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Switch
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.TDSwitch

/**
 * Makes a [TDSwitch] read as a switch: checkable, with its checked state.
 */
class TDSwitchAccessibilityDelegate(private val switch: TDSwitch) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(view, info)
        info.className = Switch::class.java.name
        info.isCheckable = true
        // Read on each rebuild, so the announced state follows toggles.
        info.isChecked = switch.isChecked()
    }
}
