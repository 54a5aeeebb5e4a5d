package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import java.text.DateFormat
import java.util.Date

/**
 * The date part of a date/time field (TDFieldOptionCalendarPicker): shows the day picked on the
 * calendar that its owner opens on a tap.
 */
@SuppressLint("ViewConstructor")
class CalendarPickerFormContainerView(
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : PickerTextFormContainerView(mainAct, host, controller, tdField, R.drawable.gardafen_ic_calendar),
    CalendarPickerFormContainer {

    init {
        setUpViews()
    }

    override fun setSelectedDate(date: Date?) {
        // Screen readers announce the full date rather than the short text.
        textInputView.contentDescription = date?.let {
            DateFormat.getDateInstance(DateFormat.FULL).format(it)
        }
    }
}
