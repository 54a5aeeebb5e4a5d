package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette

/**
 * Gives a view the colour for each colour role it draws.
 */
interface ColorManager {

    /**
     * The colour for [colorName], or [DEFAULT_ERROR_COLOR_VALUE] when nothing sets it.
     */
    @ColorInt
    fun getColorByName(colorName: PaletteValues): Int

    /**
     * The colour for [colorName] as a colour string that ColorUtils.colorForColorString reads.
     */
    fun getColorStringByName(colorName: PaletteValues): String

    companion object {
        /** Returned for a role that nothing sets; callers compare with it to keep their own colour. */
        @ColorInt
        const val DEFAULT_ERROR_COLOR_VALUE: Int = Color.MAGENTA

        /** The colour of a role that has no colour of its own. */
        @ColorInt
        const val DEFAULT_COLOR_VALUE: Int = Color.BLACK

        /** The colour [palette] sets for [colorName], or null. */
        @ColorInt
        @JvmStatic
        fun paletteColor(context: Context, colorName: PaletteValues, palette: TDPalette?): Int? =
            palette?.colorOrNull(context, colorName)

        /** The colour string [palette] sets for [colorName], or null. */
        @JvmStatic
        fun paletteColorString(colorName: PaletteValues, palette: TDPalette?): String? =
            palette?.colorString(colorName)

        /** [color] as a "0xAARRGGBB" colour string. */
        @JvmStatic
        fun colorToString(@ColorInt color: Int): String = String.format("0x%08X", color)
    }
}
