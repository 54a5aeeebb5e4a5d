package com.gardafen.members.sdk.utils.accessibility

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field

/**
 * Makes a label view (its text and icon) read as one item: the field's accessibility label, else
 * the label's text. A label whose field has an action reads as a button that can be clicked.
 */
class ActionableLabelAccessibilityDelegate(
    private val actionView: View,
    private val field: Field,
    private val label: TextView
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.contentDescription = field.accessibilityLabel?.takeIf { it.isNotEmpty() } ?: label.text
        if (field.action != null) {
            info.className = Button::class.java.name
            info.isClickable = true
            info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        } else {
            info.className = TextView::class.java.name
        }
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK && field.action != null) {
            return actionView.callOnClick()
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
