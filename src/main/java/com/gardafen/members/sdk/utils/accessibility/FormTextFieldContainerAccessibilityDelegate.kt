package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.accessibilityLabelOrTitle
import com.gardafen.members.sdk.views.FormTextFieldContainer

/**
 * Describes a form text field as one node: its label (accessibility label or title), its helper
 * line, its current text and, when shown, its error. Locked and view-only fields are reported as
 * disabled.
 */
class FormTextFieldContainerAccessibilityDelegate(
    private val container: FormTextFieldContainer,
    private val field: Field
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val label = field.accessibilityLabelOrTitle ?: container.title
        val parts = listOfNotNull(
            label.takeIf { it.isNotBlank() },
            container.helperText?.takeIf { it.isNotBlank() },
            container.text.takeIf { it.isNotBlank() },
            if (container.isErrorStatus()) container.getFieldErrorMessage() else null
        )
        info.contentDescription = parts.joinToString(", ")
        field.accessibilityHint?.takeIf { it.isNotBlank() }?.let { info.hintText = it }
        info.isEnabled = container.isEditable()
    }
}
