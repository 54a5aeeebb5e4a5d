/*
 * Supplies the colours of suggestion chips. A DefaultColorManager built from the field's colour
 * set answers first, and this class substitutes a fixed chip colour for six palette names only
 * where that manager yields the error colour.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager

/**
 * The colour manager of a field's suggestion chips: the field's colours and palette first, then
 * the chips' own blue-on-grey colours.
 */
fun createSuggestionChipsColorManager(context: Context, field: Field): ColorManager =
    SuggestionChipsColorManager(ColorSet.create(context, field), context)

private class SuggestionChipsColorManager(colorSet: ColorSet, context: Context) :
    DefaultColorManager(colorSet, context) {

    @ColorInt
    override fun getColorByName(colorName: PaletteValues): Int {
        val color = super.getColorByName(colorName)
        // The error colour is taken to mean that neither the field nor the palette set this name,
        // so any other value is kept as it is.
        if (color != ColorManager.DEFAULT_ERROR_COLOR_VALUE) return color
        // Palette names with no fallback here return the error colour unchanged.
        return when (colorName) {
            PaletteValues.ACTIVE, PaletteValues.SELECTED_BORDER -> 0xFF0060FC.toInt()
            PaletteValues.SELECTED_BACKGROUND -> 0xFFE2F3FF.toInt()
            PaletteValues.BORDER -> 0xFFE5E8E8.toInt()
            PaletteValues.BACKGROUND -> 0xFFF7F9F9.toInt()
            PaletteValues.DEFAULT -> 0xFF565757.toInt()
            else -> color
        }
    }
}
