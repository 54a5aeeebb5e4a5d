package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.ColorUtils

/**
 * A text button without a background: its only child (index 0) is the label showing the field's
 * title, and a tap on the label reports the field's click to its click listener.
 * TDFieldOptionBold makes the title bold. The title takes the field's "textColor", else its
 * "color", else the brand colour.
 */
open class CustomButton(context: Context, val field: Field) : LinearLayout(context) {

    val label: TDTextView = TDTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = (MIN_HEIGHT_DP * resources.displayMetrics.density).toInt()

        val typography = Typography.Input.DEFAULT
        label.typeface = if (field.params?.contains("TDFieldOptionBold") == true) {
            Typeface.create(typography.font.toTypeface(), Typeface.BOLD)
        } else {
            typography.font.toTypeface()
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, typography.textSize)
        label.gravity = Gravity.CENTER
        label.text = field.title
        val colorString = field.textColor?.takeIf { it.isNotEmpty() } ?: field.color?.takeIf { it.isNotEmpty() }
        label.setTextColor(
            if (colorString != null) ColorUtils.colorForColorString(context, colorString)
            else ColorUtils.brandPrimaryColor(context)
        )
        label.contentDescription = field.accessibilityLabel?.takeIf { it.isNotEmpty() } ?: field.title
        label.isClickable = true
        label.isFocusable = true
        val padding = (PADDING_DP * resources.displayMetrics.density).toInt()
        label.setPadding(padding, padding, padding, padding)
        label.setOnClickListener { field.clickActionListener?.onFieldClicked(field) }
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private companion object {
        const val MIN_HEIGHT_DP = 48
        const val PADDING_DP = 12
    }
}
