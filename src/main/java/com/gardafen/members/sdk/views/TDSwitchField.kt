/*
 * Builds one horizontal row for a switch field, with the title taking all spare width and a
 * TDSwitch at the end at its natural size. The row is what gets added to the screen, with
 * constraint params applied when the root is a ConstraintLayout, but once added the field's view
 * points at the switch.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory

/**
 * Shows a "switch" field: its title with a [TDSwitch] at the end of the row. The switch is the
 * field's view.
 */
object TDSwitchField {

    const val TYPE = "switch"

    fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(TDTextView(context).apply {
            text = field.title
            typeface = Typography.Input.DEFAULT.font.toTypeface()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Typography.Input.DEFAULT.textSize)
            // The title is skipped by accessibility, so the switch's description (set below) is
            // the row's only label.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val switch = TDSwitch(context)
        switch.tdField = field
        // An empty label counts as missing, so the title is used then too.
        switch.contentDescription = field.accessibilityLabel?.takeIf { it.isNotEmpty() } ?: field.title
        row.addView(switch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // field.view holds the row while it is added and laid out, then the switch, which later
        // readers of field.view get.
        field.view = row
        val added = UIFactory.Helpers.addFieldWithParams(context, root, position, row, field)
        if (root is ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
        }
        field.view = switch
        return added
    }
}
