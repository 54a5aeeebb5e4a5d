package com.gardafen.members.sdk.data.palette

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.colormanager.ColorManager

/**
 * A named set of colours: [properties] maps a role's key (see [PaletteValues.key]) to a colour
 * string. A colour string is "#RRGGBB", "#AARRGGBB", the same with a "0x" prefix, or one of the
 * colour names that [ColorUtils.colorForColorString] knows.
 */
class TDPalette(
    val paletteId: String,
    val properties: Map<String, String>
) {

    /** The colour string set for [value], or null when this palette does not set it. */
    fun colorString(value: PaletteValues): String? = properties[value.key]?.trim()?.takeIf { it.isNotEmpty() }

    /** The colour set for [value], or null when this palette does not set it or it is not a colour. */
    @ColorInt
    fun colorOrNull(context: Context, value: PaletteValues): Int? =
        colorString(value)?.let { parseColor(context, it) }

    /** The colour set for [value], or [ColorManager.DEFAULT_ERROR_COLOR_VALUE] when there is none. */
    @ColorInt
    fun color(context: Context, value: PaletteValues): Int =
        colorOrNull(context, value) ?: ColorManager.DEFAULT_ERROR_COLOR_VALUE

    override fun toString(): String = "TDPalette(paletteId=$paletteId, properties=$properties)"

    companion object {
        /** The palette used when none is found: it sets no colour, so every view keeps its own. */
        @JvmField
        val DEFAULT = TDPalette("default", emptyMap())

        @ColorInt
        @JvmStatic
        fun parseColor(context: Context, colorString: String): Int? = when {
            colorString.startsWith("#") -> runCatching { Color.parseColor(colorString) }.getOrNull()
            colorString.startsWith("0x", ignoreCase = true) ->
                runCatching { Color.parseColor("#" + colorString.substring(2)) }.getOrNull()
            else -> ColorUtils.colorForColorString(context, colorString)
        }
    }
}
