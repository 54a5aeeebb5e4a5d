package com.gardafen.members.sdk.data

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * A border of [thickness] pixels (or dp, as the caller decides) in [color].
 */
class BorderStyle(
    val thickness: Float,
    @ColorInt val color: Int,
) {
    constructor(thickness: Int, @ColorInt color: Int) : this(thickness.toFloat(), color)

    companion object {
        /**
         * The border a layout describes: null unless its thickness is above 0. A missing colour
         * is black.
         */
        @JvmStatic
        fun fromLayoutOrNull(layout: Layout): BorderStyle? {
            val thickness = layout.borderThickness?.takeIf { it > 0f } ?: return null
            return BorderStyle(thickness, layout.borderColor ?: Color.BLACK)
        }
    }
}
