/*
 * Shows a calendar of days and a time grid that depends on the chosen day. Picking a day stores it
 * and fills the grid with the model's times, and the grid accepts only times the model says are
 * free on that day. The value is the day and time mapped to a slot and formatted in UTC. Setting a
 * value parses it back, selects its day, and picks its time in the target time zone.
 */
package com.gardafen.members.sdk.views.calendar

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.VisitCalendarDataModel
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Misc
import com.squareup.timessquare.CalendarPickerView
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A visit date and time field: a month calendar of the days that have free times; picking a day
 * shows its times in a grid, and picking a time completes the value, the visit's instant in UTC
 * ("yyyy-MM-dd'T'HH:mm:ss'Z'"). The days and times come from the field data
 * ([VisitCalendarDataModel]).
 */
@SuppressLint("ViewConstructor")
class VisitCalendarPicker(
    activityBase: ActivityBase,
    field: Field,
    controller: IFieldControllerActions
) : CalendarPickerBase<VisitCalendarDataModel>(activityBase, field, controller) {

    /**
     * The day picked in the calendar; null until one is picked, so no time is valid yet.
     */
    private var selectedDay: Date? = null

    init {
        loadCalendar(activityBase)
        // The ?. calls skip wiring when a view is missing after loadCalendar.
        calendarPickerView?.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                showTimesOf(date)
            }

            override fun onDateUnselected(date: Date) {}
        })
        timeSelectionGrid?.setItemValidationListener(object : SelectionGrid.ItemValidationListener {
            // With no day picked, every time is invalid.
            override fun isValid(time: String): Boolean =
                selectedDay?.let { calendarDataModel.isTimeAvailable(it, time) } ?: false
        })
        timeSelectionGrid?.setOnTimeClickListener(object : SelectionGrid.OnTimeClickListener {
            override fun onTimeClick(time: String) {
                // Tapping a time clears any error shown.
                if (isErrorStatus()) setErrorStatus(false)
            }
        })
    }

    override fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): VisitCalendarDataModel =
        VisitCalendarDataModel.fromJson(fieldDataJ, timeZone)

    override fun getLayout(): Int = R.layout.gardafen_visit_calendar_picker

    private fun showTimesOf(date: Date) {
        // The day is stored before the grid is refilled, so any validity check made while
        // refilling sees the new day.
        selectedDay = date
        timeSelectionGrid?.setSelections(calendarDataModel.times)
        showTimePickerSlots()
        updateTimeTitle(date)
        // Applies an error already shown again, so it also covers the newly shown times.
        if (isErrorStatus()) setErrorStatus(isErrorStatus())
    }

    /** The picked visit in UTC, or null until both a day and a time are picked. */
    override fun getFieldValue(): Any? {
        val day = selectedDay ?: return null
        val time = timeSelectionGrid?.selectedOption() ?: return null
        // The day and time must map to a slot in the model, else there is no value.
        val slot = calendarDataModel.slotOf(day, time) ?: return null
        return rawFormat().format(slot.time)
    }

    /** Picks the day and time of [value], a visit in the form [getFieldValue] gives. */
    override fun setFieldValue(value: Any?) {
        // A value that is not a String, or does not parse, is ignored and the picker stays as it
        // was.
        val text = value as? String ?: return
        val instant = try {
            rawFormat().parse(text)
        } catch (e: ParseException) {
            null
        } ?: return
        val calendarView = calendarPickerView ?: return
        // If the calendar does not select the date, nothing else changes.
        if (!calendarView.selectDate(instant)) return
        // The calendar's selected date, not the raw instant, drives the day shown.
        val day = calendarView.selectedDate ?: return
        showTimesOf(day)
        // The time text is the visit's local time in the target zone, formatted as the model's
        // times are.
        val time = SimpleDateFormat(VisitCalendarDataModel.TIME_FORMAT, Locale.US).apply {
            timeZone = targetTimeZone
        }.format(instant)
        timeSelectionGrid?.select(time)
    }

    /**
     * A new formatter on each call, in UTC and the US locale, so the text does not depend on
     * device settings.
     */
    private fun rawFormat() = SimpleDateFormat(Misc.RAW_DATE_FORMAT, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        const val TYPE = "visitCalendarPicker"

        fun create(
            activity: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            controller: IFieldControllerActions
        ): Boolean {
            val picker = VisitCalendarPicker(activity, field, controller)
            val result = UIFactory.Helpers.addFieldWithParams(activity, root, position, picker, field)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            }
            return result
        }
    }
}
