package com.gardafen.members.sdk.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt

/**
 * Helpers of form text labels.
 */
object FormTextLabelUtils {

    /**
     * A label's rounded background: [cornerRadius] in dp, filled with [labelBackgroundColor]
     * (clear when null).
     */
    fun createBackgroundDrawable(
        context: Context,
        cornerRadius: Float,
        @ColorInt labelBackgroundColor: Int?,
    ): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        this.cornerRadius = cornerRadius * context.resources.displayMetrics.density
        setColor(labelBackgroundColor ?: Color.TRANSPARENT)
    }
}
