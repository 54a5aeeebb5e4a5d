package com.gardafen.members.sdk.utils

import androidx.annotation.ColorInt
import kotlin.math.roundToInt

/**
 * [color] with its alpha set to [alpha] (0 = transparent, 1 = opaque); values outside 0..1 are
 * clamped.
 */
@ColorInt
fun withAlpha(@ColorInt color: Int, alpha: Float): Int =
    (color and 0x00FFFFFF) or ((alpha.coerceIn(0f, 1f) * 255).roundToInt() shl 24)
