package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.View
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * The time part of a date/time field (TDFieldOptionTimePicker): shows the time picked in the list
 * that its owner opens on a tap, and a spinner while the owner loads the times of a day.
 */
@SuppressLint("ViewConstructor")
class TimePickerFormContainerView(
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : PickerTextFormContainerView(mainAct, host, controller, tdField, R.drawable.gardafen_ic_clock),
    TextInputFormContainer {

    override val spinner: ProgressSpinner = FormContainerViewsFactory.createSpinner(mainAct)

    override var isLoading: Boolean
        get() = spinner.visibility == View.VISIBLE
        set(value) {
            spinner.visibility = if (value) View.VISIBLE else View.GONE
            spinner.handleAnimation(value)
        }

    init {
        setUpViews(listOf(spinner))
    }

    /** Shows the clock icon (when the input is activated from the keyboard). */
    fun showTimeIcon() {
        leftIcon.visibility = View.VISIBLE
    }
}
