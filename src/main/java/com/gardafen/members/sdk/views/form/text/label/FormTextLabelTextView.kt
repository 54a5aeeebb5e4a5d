package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography

/**
 * The text of a form label: the font and size of the field layout's typography (the default input
 * typography without one), applied again when the configuration changes.
 */
open class FormTextLabelTextView(context: Context, private val field: Field?) : AppCompatTextView(context) {

    constructor(context: Context) : this(context, null)

    init {
        onConfigurationChanged()
    }

    /** Plain letter spacing with the font's own kerning. */
    fun setDefaultKerning() {
        letterSpacing = 0f
        fontFeatureSettings = "kern"
    }

    /** Applies the typography again, e.g. after the font scale changed. */
    fun onConfigurationChanged() {
        val typography = field?.layout?.let { TextTypography.fromLayoutOrNull(it) } ?: Typography.Input.DEFAULT
        typeface = typography.font.toTypeface()
        setTextSize(TypedValue.COMPLEX_UNIT_SP, typography.textSize)
    }
}
