/*
 * A text item whose look follows its state. The background drawable holds one look per state, all
 * copied from the default one with only the colours or stroke width changed. As the drawable
 * animates between states, it reports each step, and the text colour moves toward the state's
 * colour by the same fraction. Subclasses can override the text colour step and use the protected
 * colours.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable.State
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable.ViewState
import com.gardafen.ui.NumberUtils

/**
 * A selectable item (a time slot, a date/time header entry): a rounded box whose border, fill and
 * text colour follow its state (default, pressed, focused, selected, error, disabled), animated by
 * an [AnimationViewStateListDrawable].
 */
open class SelectionItemTextView(context: Context) : AppCompatTextView(context) {

    init {
        isClickable = true
        isFocusable = true
        typeface = Typography.Input.DEFAULT.font.toTypeface()
        // The float textSize property is in sp.
        textSize = Typography.Input.DEFAULT.textSize
        setTextColor(COLOR_DEFAULT_TEXT)
        background = createBackground()
    }

    private fun createBackground(): AnimationViewStateListDrawable {
        // Stroke width and corner radius are in pixels, made from 1dp and 8dp.
        val strokeWidth = NumberUtils.dpToPx(1f)
        val cornerRadius = NumberUtils.dpToPx(8f)
        // Every other state copies this default look and overrides only some values.
        val default = ViewState(COLOR_BACKGROUND, COLOR_BORDER, strokeWidth, cornerRadius)
        return AnimationViewStateListDrawable().apply {
            addColorState(State.DEFAULT, default)
            addColorState(State.PRESSED, default.copy(backgroundColor = COLOR_SELECTED_BACKGROUND, strokeColor = COLOR_ACTIVE))
            // Focus keeps the fill and doubles the stroke width, e.g. 1dp to 2dp.
            addColorState(State.FOCUSED, default.copy(strokeColor = COLOR_ACTIVE, strokeWidth = strokeWidth * 2))
            addColorState(State.SELECTED, default.copy(backgroundColor = COLOR_SELECTED_BACKGROUND, strokeColor = COLOR_ACTIVE))
            addColorState(State.ERROR, default.copy(strokeColor = COLOR_ERROR))
            // Stroke and fill are the same colour, so a disabled item shows no visible border.
            addColorState(State.DISABLED, default.copy(backgroundColor = COLOR_DISABLED_BACKGROUND, strokeColor = COLOR_DISABLED_BACKGROUND))
            // Each animation step also updates the text colour, so text and background change
            // together.
            setOnAnimationUpdateListener(object : AnimationViewStateListDrawable.OnAnimationUpdateListener {
                override fun onUpdate(state: State, fraction: Float) {
                    updateTextColorToState(state, fraction)
                }
            })
        }
    }

    /**
     * Moves the text colour toward the colour of [state] by [fraction] (0..1) while the background
     * animates.
     */
    open fun updateTextColorToState(state: State, fraction: Float) {
        // Selected and pressed use the active colour and disabled its own grey; focused, error and
        // default use the default text colour.
        val toColor = when (state) {
            State.SELECTED, State.PRESSED -> COLOR_ACTIVE
            State.DISABLED -> COLOR_DISABLED_TEXT
            else -> COLOR_DEFAULT_TEXT
        }
        if (currentTextColor != toColor) {
            // Blends from the current, already partly blended colour, so the text reaches toColor
            // when fraction is 1; nothing is set once it matches.
            setTextColor(ColorUtils.blendARGB(currentTextColor, toColor, fraction))
        }
    }

    companion object {
        protected const val COLOR_ACTIVE = 0xFF0060FC.toInt()
        protected const val COLOR_DEFAULT_TEXT = 0xFF565757.toInt()
        private const val COLOR_DISABLED_TEXT = 0xFFB0B3B3.toInt()
        private const val COLOR_BACKGROUND = 0xFFFFFFFF.toInt()
        private const val COLOR_BORDER = 0xFFE5E8E8.toInt()
        private const val COLOR_SELECTED_BACKGROUND = 0xFFE2F3FF.toInt()
        private const val COLOR_DISABLED_BACKGROUND = 0xFFF7F9F9.toInt()
        protected const val COLOR_ERROR = 0xFFC9311A.toInt()
    }
}
