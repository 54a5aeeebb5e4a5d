package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette

/**
 * Takes a role's colour from the [colorSet] first, then from its palette; with neither it
 * answers [ColorManager.DEFAULT_ERROR_COLOR_VALUE]. Subclasses add their own fallbacks.
 */
open class DefaultColorManager(
    protected val colorSet: ColorSet,
    protected val context: Context
) : ColorManager {

    protected val palette: TDPalette?
        get() = colorSet.palette

    @ColorInt
    override fun getColorByName(colorName: PaletteValues): Int =
        colorSet.colorFor(colorName)
            ?: ColorManager.paletteColor(context, colorName, palette)
            ?: ColorManager.DEFAULT_ERROR_COLOR_VALUE

    override fun getColorStringByName(colorName: PaletteValues): String =
        colorSet.colorFor(colorName)?.let { ColorManager.colorToString(it) }
            ?: ColorManager.paletteColorString(colorName, palette)
            ?: ColorManager.colorToString(getColorByName(colorName))
}
