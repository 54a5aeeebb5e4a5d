/*
 * Converts dp and sp to pixels with the system display metrics, rounding only in the Int results.
 */
package com.gardafen.ui

import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * dp/sp to pixel conversions with the screen's display metrics.
 */
object NumberUtils {

    /**
     * Read again on each call from Resources.getSystem().
     */
    private val metrics get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * metrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * metrics.density

    @JvmStatic
    fun dpFloatToPxInt(dp: Float): Int = (dp * metrics.density).roundToInt()

    @JvmStatic
    fun spToPx(sp: Number): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), metrics)
}
