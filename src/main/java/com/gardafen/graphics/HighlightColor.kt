package com.gardafen.graphics

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * The colour a pressed or focused element of this colour shows: darker for light colours, lighter
 * for dark ones, alpha kept.
 */
@ColorInt
fun @receiver:ColorInt Int.highlightColor(): Int {
    val hsv = FloatArray(3)
    Color.colorToHSV(this, hsv)
    hsv[2] = if (hsv[2] > 0.5f) hsv[2] * 0.8f else (hsv[2] + 0.2f).coerceAtMost(1f)
    return Color.HSVToColor(Color.alpha(this), hsv)
}
