/*
 * Sets up ObservableNumberPicker wheels for picking a day, hour, minute or AM/PM in one shared
 * way. Each method applies the divider colour, an index range of 0 to size minus 1, the shown
 * labels, no wrapping, blocked child focus and a selection callback. It then preselects an index
 * unless that index is -1. Each method returns the spinner it was given, so callers can assign or
 * chain the result.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.view.ViewGroup

import androidx.annotation.ColorInt

import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.ObservableNumberPicker

internal object DateTimeSpinnerUtils {

    @JvmStatic
    fun setUpDaySpinner(
        spinner: ObservableNumberPicker,
        dayChoices: Array<String>,
        dayChoicesLabels: Array<String>,
        daySpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.apply {
            Misc.setNumberPickerDividerColor(this@apply, divColor)
            // Values are indices into the choices array, not the labels: 31 day choices give a
            // range of 0 to 30.
            minValue = 0
            // Label i is shown for index i, so dayChoicesLabels must hold at least as many entries
            // as dayChoices.
            displayedValues = dayChoicesLabels
            maxValue = dayChoices.size - 1
            // Without wrapping, the wheel stops at the first and last choice instead of cycling
            // from the last back to the first.
            wrapSelectorWheel = false
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // values change only by scrolling.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // The callback takes no arguments; the caller must read the spinner's position itself.
            setOnNumberPickerActionListener { dateWasSelected() }
        }
        // -1 means no preselection, and the picker keeps whatever value it already had.
        if (daySpinnerSelectedIndex != -1) spinner.position = daySpinnerSelectedIndex
        return spinner
    }

    @JvmStatic
    fun setUpHourSpinner(
        spinner: ObservableNumberPicker,
        hourChoices: Array<String>,
        hourSpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.apply {
            Misc.setNumberPickerDividerColor(this@apply, divColor)
            minValue = 0
            maxValue = hourChoices.size - 1
            // Hours use their own choice strings as labels, unlike the day and AM/PM spinners.
            displayedValues = hourChoices
            wrapSelectorWheel = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setOnNumberPickerActionListener { dateWasSelected() }
        }
        if (hourSpinnerSelectedIndex != -1) spinner.position = hourSpinnerSelectedIndex
        return spinner
    }

    @JvmStatic
    fun setUpMinuteSpinner(
        spinner: ObservableNumberPicker,
        minuteChoices: Array<String>,
        minuteSpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.apply {
            Misc.setNumberPickerDividerColor(this@apply, divColor)
            minValue = 0
            maxValue = minuteChoices.size - 1
            // As with hours, the minute strings are shown directly.
            displayedValues = minuteChoices
            wrapSelectorWheel = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setOnNumberPickerActionListener { dateWasSelected() }
        }
        if (minuteSpinnerSelectedIndex != -1) spinner.position = minuteSpinnerSelectedIndex
        return spinner
    }

    @JvmStatic
    fun setUpAmPmSpinner(
        spinner: ObservableNumberPicker,
        amPmChoices: Array<String>,
        amPmChoicesLabels: Array<String>,
        amPmSpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.apply {
            Misc.setNumberPickerDividerColor(this@apply, divColor)
            minValue = 0
            maxValue = amPmChoices.size - 1
            // AM/PM shows separate labels, so the choice strings can differ from the text on
            // screen.
            displayedValues = amPmChoicesLabels
            wrapSelectorWheel = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setOnNumberPickerActionListener { dateWasSelected() }
        }
        // The index must fall inside 0 to amPmChoices.size minus 1.
        if (amPmSpinnerSelectedIndex != -1) spinner.position = amPmSpinnerSelectedIndex
        return spinner
    }
}
