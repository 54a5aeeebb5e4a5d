package com.gardafen.members.sdk.utils

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.gardafen.members.sdk.R
import com.gardafen.ui.NumberUtils

/**
 * Background of a form input: a rounded box whose fill and border follow the input's state. The
 * states are the [DrawableStates] attributes that the input adds to its drawable state (see
 * IntArray.augmentWithPulseBackgroundStates).
 */
class PulseStateListDrawable(style: PulseComponentStyle) : StateListDrawable() {

    enum class DrawableStates(val value: Int) {
        ERROR(R.attr.pulse_state_error),
        FOCUSED(R.attr.pulse_state_focused),
        LOCKED(R.attr.pulse_state_locked),
        DISABLED(R.attr.pulse_state_disabled),
        WARNING(R.attr.pulse_state_warning)
    }

    init {
        val radius = NumberUtils.dpToPx(style.cornerRadiusDp)
        fun box(fill: Int, stroke: Int, strokeDp: Int) = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(fill)
            setStroke(NumberUtils.dpToPx(strokeDp), stroke)
        }
        // The first matching entry wins, so error and warning come before focus.
        addState(intArrayOf(DrawableStates.ERROR.value), box(style.mainColor, style.errorBorderColor, 2))
        addState(intArrayOf(DrawableStates.WARNING.value), box(style.mainColor, style.warningBorderColor, 2))
        addState(intArrayOf(DrawableStates.LOCKED.value), box(style.disabledColor, style.disabledColor, 1))
        addState(intArrayOf(DrawableStates.DISABLED.value), box(style.disabledColor, style.borderColor, 1))
        addState(intArrayOf(DrawableStates.FOCUSED.value), box(style.specialColor, style.focusedBorderColor, 2))
        addState(intArrayOf(), box(style.mainColor, style.borderColor, 1))
    }
}
