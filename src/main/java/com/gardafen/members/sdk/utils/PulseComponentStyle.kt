package com.gardafen.members.sdk.utils

import androidx.annotation.ColorInt

/**
 * Colours of a form input (text input, drop-down): [mainColor] fills it, [specialColor] fills it
 * while it is focused, the border colours follow its state.
 */
data class PulseComponentStyle(
    @ColorInt val mainColor: Int,
    @ColorInt val specialColor: Int,
    @ColorInt val borderColor: Int,
    @ColorInt val focusedBorderColor: Int,
    @ColorInt val errorBorderColor: Int,
    @ColorInt val warningBorderColor: Int,
    @ColorInt val disabledColor: Int,
    val cornerRadiusDp: Float
) {
    companion object {
        @JvmStatic
        fun createDefault(): PulseComponentStyle = PulseComponentStyle(
            mainColor = 0xFFFFFFFF.toInt(),
            specialColor = 0xFFFFFFFF.toInt(),
            borderColor = 0xFFD5D7D7.toInt(),
            focusedBorderColor = 0xFF0060FC.toInt(),
            errorBorderColor = 0xFFC9311A.toInt(),
            warningBorderColor = 0xFFAA7605.toInt(),
            disabledColor = 0xFFF2F3F3.toInt(),
            cornerRadiusDp = 8f
        )
    }
}
