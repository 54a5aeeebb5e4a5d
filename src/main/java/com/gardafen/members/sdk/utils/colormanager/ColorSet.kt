package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.palette.getPalette

/**
 * The colours a caller sets itself, each of which wins over the [palette]. A null colour leaves
 * its roles to the palette.
 */
class ColorSet(
    @ColorInt val activeColor: Int? = null,
    @ColorInt val textColor: Int? = null,
    @ColorInt val backgroundColor: Int? = null,
    @ColorInt val borderColor: Int? = null,
    val palette: TDPalette? = null
) {

    /** The colour this set gives [colorName], or null. */
    @ColorInt
    fun colorFor(colorName: PaletteValues): Int? = when (colorName) {
        PaletteValues.ACTIVE -> activeColor
        PaletteValues.TEXT, PaletteValues.TEXT_INPUT, PaletteValues.AVATAR_TEXT -> textColor
        PaletteValues.BACKGROUND, PaletteValues.AVATAR_BACKGROUND -> backgroundColor
        PaletteValues.BORDER -> borderColor
        else -> null
    }

    companion object {
        /**
         * The colours of [field]: "color" is the active colour, "textColor" the text colour, and
         * its layout's background and border colours. With no field, only [palette] is used.
         * The palette defaults to the field's palette.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            field: Field? = null,
            palette: TDPalette? = field?.getPalette()
        ): ColorSet = ColorSet(
            activeColor = field?.color?.takeIf { it.isNotEmpty() }
                ?.let { ColorUtils.colorForColorString(context, it) },
            textColor = field?.textColor?.takeIf { it.isNotEmpty() }
                ?.let { ColorUtils.colorForColorString(context, it) },
            backgroundColor = field?.layout?.backgroundColor?.takeIf { it.isNotEmpty() }
                ?.let { ColorUtils.colorForColorString(context, it) },
            borderColor = field?.layout?.borderColor,
            palette = palette
        )
    }
}
