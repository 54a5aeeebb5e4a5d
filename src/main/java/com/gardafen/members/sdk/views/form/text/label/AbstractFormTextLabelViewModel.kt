/*
 * Turns an optional Field into label styling: text and background colors are resolved through
 * ColorUtils, while corner radius, padding and layout are copied from the field's layout. Three
 * flags are read from the field's params, and a null field leaves the default text color, null
 * styling and false flags.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.views.Padding

@Suppress("LeakingThis")
internal abstract class AbstractFormTextLabelViewModel(
    context: Context,
    tdField: Field?,
) {

    /**
     * This default stays when the field has no text color or only a blank one.
     */
    @ColorInt
    var labelTextColor: Int = 0xFF181919.toInt()

    val labelBackgroundColor: Int?
    val labelCornerRadius: Float?

    val layout: Layout?
    val labelInnerPadding: Padding?
    val isSingleLine: Boolean
    val isTheSameLine: Boolean
    val hasOptionRight: Boolean

    init {
        tdField?.textColor?.takeIf { it.isNotBlank() }?.let { textColor ->
            this.labelTextColor = ColorUtils.colorForColorString(context, textColor)
        }

        labelBackgroundColor = tdField?.layout?.backgroundColor?.takeIf { it.isNotBlank() }?.let { backgroundColor ->
            ColorUtils.colorForColorString(context, backgroundColor)
        }

        labelCornerRadius = tdField?.layout?.cornerRadius

        layout = tdField?.layout
        labelInnerPadding = tdField?.layout?.innerPadding

        // Each flag is true only for an exact option string in non-null params.
        isSingleLine = tdField?.params?.contains("TDFieldOptionSingleLine") == true
        isTheSameLine = tdField?.params?.contains("TDFieldOptionSameLine") == true
        hasOptionRight = tdField?.params?.contains("TDFieldOptionRight") == true
    }

}
