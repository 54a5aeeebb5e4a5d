package com.gardafen.members.sdk.ui

import android.graphics.Typeface
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.TDFont

/**
 * How a text looks: its [font], its [textSize] in sp and, when set, its [lineHeight] in dp.
 * The font's own size is 0, so the text size always comes from [textSize].
 */
data class TextTypography(
    val font: TDFont,
    val textSize: Float,
    val lineHeight: Float? = null
) {
    companion object {
        const val DEFAULT_TEXT_SIZE = 16f

        /**
         * The typography a field layout gives with its "font", "fontSize" and "lineHeight" keys.
         * Null when the layout sets none of them, so callers keep their own default. A missing
         * or unknown font name is the regular font; a missing size is [DEFAULT_TEXT_SIZE].
         */
        @JvmStatic
        fun fromLayoutOrNull(layout: Layout): TextTypography? {
            if (layout.font == null && layout.fontSize == null && layout.lineHeight == null) {
                return null
            }
            return TextTypography(
                fontNamed(layout.font),
                layout.fontSize ?: DEFAULT_TEXT_SIZE,
                layout.lineHeight
            )
        }

        /**
         * "light", "medium" and "bold" (any case) give those weights of the system sans-serif
         * font; anything else gives its regular weight.
         */
        @JvmStatic
        fun fontNamed(name: String?): TDFont {
            val typeface = when (name?.lowercase()) {
                "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                "medium" -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                "bold" -> Typeface.DEFAULT_BOLD
                else -> Typeface.DEFAULT
            }
            return TDFont(typeface, 0f)
        }
    }
}
