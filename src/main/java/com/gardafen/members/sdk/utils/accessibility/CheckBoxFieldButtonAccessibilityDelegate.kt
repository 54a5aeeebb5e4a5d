/*
 * Describes a checkbox row to accessibility services as a single checkable node. Its class is
 * RadioButton or CheckBox depending on the mode, and the host's checked and enabled states are
 * copied each time the node is built.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.CheckBoxFieldButton

/**
 * Makes a checkbox row read as one checkbox (or radio button): checkable, with its checked state
 * and, for options of a list, "n of m".
 *
 * @param position the option's position, counted from 1.
 */
class CheckBoxFieldButtonAccessibilityDelegate(
    private val host: CheckBoxFieldButton,
    private val mode: CheckBoxFieldButton.Mode,
    private val option: FieldOption,
    private val position: Int
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(view, info)
        info.className = if (mode == CheckBoxFieldButton.Mode.MODE_RADIOBUTTON) {
            RadioButton::class.java.name
        } else {
            CheckBox::class.java.name
        }
        info.isCheckable = true
        info.isChecked = host.isChecked
        info.isEnabled = host.isEnabled
        // The total comes from the option's field and is 0 when there is no field or no options. A
        // count of 0 or 1 drops both the position text and the collection item info.
        val count = option.field?.options?.size ?: 0
        val text = option.text.orEmpty()
        info.text = if (count > 1) {
            "$text, " + StringUtils.localized("%d of %d", position, count)
        } else {
            text
        }
        if (count > 1) {
            // The row index is position minus 1 because item info is zero-based. Option 2 of 3
            // becomes row 1, one row tall, in column 0.
            info.setCollectionItemInfo(
                AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(position - 1, 1, 0, 1, false, host.isChecked)
            )
        }
    }
}
