/*
 * Derives view values from a Layout: a pixel Size when both dimensions are in DP, a rounded-corner
 * flag, and typography and border style built by their fromLayoutOrNull factories.
 */
package com.gardafen.members.sdk.utils.extensions

import android.util.Size
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

val Layout.size: Size?
    get() {
        // Returns null if either dimension is missing or not in DP, so a caller gets a Size only
        // when both are known.
        val layoutWidth = width?.takeIf { it.type == SizeType.DP } ?: return null
        val layoutHeight = height?.takeIf { it.type == SizeType.DP } ?: return null

        val width = NumberUtils.dpToPx(layoutWidth.value).roundToInt()
        val height = NumberUtils.dpToPx(layoutHeight.value).roundToInt()

        return Size(width, height)
    }

/**
 * True only when both radius and border thickness are positive; a null value counts as zero.
 */
val Layout.shouldUseRoundedCorners: Boolean
    get() = (cornerRadius ?: 0F) > 0F && (borderThickness ?: 0F) > 0F

val Layout.typography: TextTypography?
    get() = TextTypography.fromLayoutOrNull(this)

val Layout.borderStyle: BorderStyle?
    get() = BorderStyle.fromLayoutOrNull(this)
