/*
 * Turns dp into whole pixels by multiplying by the display density and rounding to the nearest
 * integer; for example, 10dp at density 2.625 gives 26.25, which rounds to 26.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import androidx.annotation.DimenRes
import kotlin.math.roundToInt

object DimensionUtils {

    /** A dimension resource in whole pixels. */
    @JvmStatic
    fun dpResToPx(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
