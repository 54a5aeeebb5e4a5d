/*
 * Pairs a typeface with a pixel text size; each with/in method returns a new TDFont, and setFont
 * applies one to a TextView.
 */
package com.gardafen.members.sdk.data

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

/**
 * A typeface with a text size in pixels (0 keeps the size a view already has).
 */
class TDFont(
    val typeface: Typeface,
    val textSize: Float,
) {
    /**
     * Bold variant of the same family; the pixel size is carried over.
     */
    fun inBold(): TDFont = TDFont(Typeface.create(typeface, Typeface.BOLD), textSize)

    fun toTypeface(): Typeface = typeface

    /**
     * Converts sp to px with the current display metrics, so 16 sp at a scale of 2 is stored as 32
     * px.
     */
    fun withMediumBodySize(context: Context): TDFont = TDFont(typeface, spToPx(context, MEDIUM_BODY_SIZE_SP))

    fun withRegularBodySize(context: Context): TDFont = TDFont(typeface, spToPx(context, REGULAR_BODY_SIZE_SP))

    companion object {
        private const val MEDIUM_BODY_SIZE_SP = 16f
        private const val REGULAR_BODY_SIZE_SP = 14f

        private fun spToPx(context: Context, sp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

        @JvmStatic
        fun setFont(textView: TextView, font: TDFont) {
            textView.typeface = font.typeface
            if (font.textSize > 0f) {
                // Sets the size in pixels because textSize is already converted; passing it as sp
                // would scale it twice.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.textSize)
            }
        }
    }
}
