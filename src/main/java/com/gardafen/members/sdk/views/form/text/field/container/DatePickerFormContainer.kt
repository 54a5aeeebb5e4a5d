package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A container that picks a day (ASAP, today, tomorrow) and a time slot.
 */
interface DatePickerFormContainer : FormContainer {

    /** Applies the fonts again, e.g. after the font scale changed. */
    fun setTextSize()

    /** Shows the field's initial value, or the earliest slot when it has none. */
    fun setInitialValue()

    /** Sets the delay in seconds from now before the earliest slot. */
    fun setTimeInterval(interval: Float)
}
