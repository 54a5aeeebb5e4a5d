package com.gardafen.members.sdk.views.form.text.field.container

import java.util.Date

/**
 * A container showing a date that the user picks on a calendar.
 */
interface CalendarPickerFormContainer : EditableTextFormContainer {

    /** The day picked on the calendar (null: none); the host shows its text. */
    fun setSelectedDate(date: Date?)
}
