/*
 * Drives the date and time fields end to end on the jobs screens, in the app started by
 * AppTestSupport with a 20 ms clock step. It covers a visit slot picked on day, hour and AM/PM
 * wheels, and a date-plus-time container whose times come from the backend once a day is picked.
 * It also covers a visit calendar with a grid of times and a time set by dragging wheels. Each
 * test acts through views and dialogs, then checks the shown text, the ISO value the field gives
 * and, when the form is sent, the result screen and BackendStore. The default zone is UTC during
 * each test; the New York tests check that times follow the screen's UTC schedule.
 */
package com.gardafen.members.sdk.views

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.views.calendar.SelectionGrid
import com.gardafen.members.sdk.views.calendar.SelectionItemTextView
import com.gardafen.members.sdk.views.calendar.VisitCalendarPicker
import com.gardafen.members.sdk.views.form.text.field.container.CalendarPickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TimePickerFormContainerView
import com.gardafen.members.sdk.views.timepicker.TimePickerWheel
import com.gardafen.members.sdk.views.timepicker.base.BaseWheel
import com.squareup.timessquare.CalendarCellView
import com.squareup.timessquare.MonthView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.backend.BackendStore
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The date and time jobs through the screens of the backend stand-in, shown by MainActivity: a
 * visit slot (ASAP/Today/Tomorrow + time), a calendar date with the free times the backend
 * computes, a visit calendar with its time grid, and a time on three wheels.
 */
@RunWith(RobolectricTestRunner::class)
class DatesJobsTest : AppTestSupport(clockStep = Duration.ofMillis(20)) {

    private val utc = TimeZone.getTimeZone("UTC")
    /**
     * Read when the test instance is built, before start changes the default zone, so restoreZone
     * puts back the real one.
     */
    private val deviceZone = TimeZone.getDefault()

    @Before
    fun start() {
        // The zone is set before the app starts, so everything the app creates sees UTC.
        TimeZone.setDefault(utc)
        startOnHome()
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(deviceZone)
    }

    @Test
    fun pickAVisitSlot() {
        val screen = open("jobs/dates_slot", "DatesSlot")
        val input = screen.fields["visit_slot"] as FormTextFieldContainer
        val picker = input.formContainer as DatePickerFormContainerView
        // With no choice made yet, the field shows the ASAP option and uses its text as the field
        // value.
        assertEquals("As soon as possible", picker.text)
        assertEquals("As soon as possible", input.getFieldValue())

        picker.datePickerTextView!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val day = dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_day)
        val hour = dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_hour)
        val amPm = dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_amPm)
        // Two steps on the day wheel move past ASAP and Today to Tomorrow.
        repeat(2) { userScrolls(day, +1) }
        assertTrue(picker.text, picker.text.startsWith("Tomorrow, "))
        // Asking for an earlier time than the first hour (8 AM) keeps the first slot.
        userScrolls(amPm, -1)
        // Twelve steps back on the hour wheel go below the first hour; userScrolls drops steps
        // that fall outside the range.
        repeat(12) { userScrolls(hour, -1) }
        assertEquals("Tomorrow, 8:00 AM", picker.text)
        dialog.findViewById<View>(R.id.dialog_ok).performClick()

        val tomorrow = Calendar.getInstance(utc).apply { add(Calendar.DAY_OF_MONTH, 1) }
        // In UTC, 8:00 AM tomorrow is tomorrow's date followed by T08:00:00Z.
        val expected = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc }.format(tomorrow.time) + "T08:00:00Z"
        assertEquals(expected, input.getFieldValue())
        screen.fields["dates_slot_send"]!!.performClick()
        val result = waitForScreen("DatesSlotResult")
        assertTrue((result.fields["dates_slot_done"] as TextView).text.toString().startsWith("Your visit is booked for $expected"))
        // The backend stores the same string the field gave.
        assertEquals(expected, BackendStore.records("dates_slots").last().getString("visit_slot"))
    }

    @Test
    fun aScheduledSlotStartsAtTheFirstQuarterHourThatIsFree() {
        val screen = open("jobs/dates_slot", "DatesSlot")
        val field = (screen.fields["visit_slot"] as FormTextFieldContainer).field

        /** The time a visit-slot field with no ASAP shows when its delay from now ends at [hour]:[minute] UTC. */
        fun firstTime(hour: Int, minute: Int): String {
            val now = System.currentTimeMillis()
            val end = Calendar.getInstance(utc).apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 30)
                // If that time has already passed today, it is moved to tomorrow so the delay
                // stays positive.
                if (timeInMillis <= now) add(Calendar.DAY_OF_MONTH, 1)
            }
            val slotField = field.deepCopy(null, screen.screenData, null, null, null).apply {
                params.remove("TDFieldOptionNextAvailable")
                // schedule_delay is given in whole seconds from now.
                action.data.put("schedule_delay", (end.timeInMillis - now) / 1000)
            }
            // Built as the screen builds its fields.
            val input = FormTextFieldContainer.newInstance(activity, slotField, screen).apply { setInitialValue() }
            // The shown text has the form "Day, time"; only the part after the comma is compared.
            return (input.formContainer as DatePickerFormContainerView).text.substringAfter(", ")
        }
        assertEquals("10:15 AM", firstTime(10, 10))
        // Past the last quarter of 11 AM comes noon.
        assertEquals("12:00 PM", firstTime(11, 50))
    }

    @Test
    fun pickADateAndOneOfTheFreeTimesTheBackendSends() {
        val screen = open("jobs/dates_calendar", "DatesCalendar")
        val container = screen.fields["appointment"] as FormDateTimePickerContainer
        val dateView = container.getChildAt(0) as FormTextFieldContainer
        val timeView = container.getChildAt(1) as FormTextFieldContainer
        assertTrue(dateView.formContainer is CalendarPickerFormContainerView)
        assertTrue(timeView.formContainer is TimePickerFormContainerView)

        // A Monday, Tuesday or Thursday from tomorrow on: 9:00 AM to 12 and 1 PM to 5 in the schedule.
        val day = Calendar.getInstance(utc).apply { add(Calendar.DAY_OF_MONTH, 1) }
        while (day.get(Calendar.DAY_OF_WEEK) !in listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.THURSDAY)) {
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        val dayText = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc }.format(day.time)

        (dateView.formContainer as CalendarPickerFormContainerView).textInputView.performClick()
        val calendarDialog = ShadowDialog.getLatestDialog()
        val calendar = calendarDialog.findViewById<TDCalendarPicker>(R.id.dialog_calendar_view)
        // Gives the calendar dialog time to lay out its months before dayCell looks for the cell.
        idleFor(200)
        val cell = dayCell(calendar, day.time)
        assertTrue("day $dayText can be picked", cell.isEnabled)
        cell.performClick()
        // Picking a day closes the calendar dialog at once.
        assertFalse(calendarDialog.isShowing)
        // The date is shown as MM/dd/yyyy in the default zone, which is UTC here.
        assertEquals(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.time), dateView.text)

        // The backend's free times of that day fill the time picker, which opens by itself.
        waitFor("the time picker") { ShadowDialog.getLatestDialog() !== calendarDialog && ShadowDialog.getLatestDialog().isShowing }
        val timeDialog = ShadowDialog.getLatestDialog()
        val times = timeDialog.findViewById<ObservableNumberPicker>(R.id.datepicker_hour)
        assertEquals(
            listOf("9:00 AM", "9:30 AM", "10:00 AM", "10:30 AM", "11:00 AM", "11:30 AM",
                "1:00 PM", "1:30 PM", "2:00 PM", "2:30 PM", "3:00 PM", "3:30 PM", "4:00 PM", "4:30 PM"),
            times.displayedValues.toList()
        )
        // Index 6 in the list above is "1:00 PM", the first slot after the midday gap.
        times.position = 6
        timeDialog.findViewById<View>(R.id.dialog_ok).performClick()
        assertEquals("1:00 PM", timeView.text)
        // The value joins the picked day with the picked time in UTC.
        assertEquals("${dayText}T13:00:00Z", container.getFieldValue())

        screen.fields["dates_calendar_send"]!!.performClick()
        val result = waitForScreen("DatesAppointmentResult")
        assertTrue((result.fields["dates_appointment_done"] as TextView).text.toString()
            .startsWith("Your appointment is at ${dayText}T13:00:00Z"))
        assertEquals("${dayText}T13:00:00Z", BackendStore.records("dates_appointments").last().getString("appointment"))

        // Clearing the field's input clears both its parts and its value.
        container.applyProperty(FieldProperty(FieldProperty.Type.CLEAR_INPUT, null))
        assertEquals("", dateView.text)
        assertEquals("", timeView.text)
        assertNull(container.getFieldValue())
    }

    @Test
    fun anAppointmentFieldWithAValueShowsItsDayAndOpensNoTimePicker() {
        val screen = open("jobs/dates_calendar", "DatesCalendar")
        val day = Calendar.getInstance(utc).apply { add(Calendar.DAY_OF_MONTH, 1) }
        while (day.get(Calendar.DAY_OF_WEEK) !in listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.THURSDAY)) {
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        val dayText = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc }.format(day.time)
        val field = (screen.fields["appointment"] as FormDateTimePickerContainer).getField()
        val copy = field.deepCopy(null, screen.screenData, null, null, null).apply { text = "${dayText}T13:00:00Z" }

        val loaded = FormDateTimePickerContainer(activity, screen, copy)
        // Allows time for any asynchronous loading that could open a time picker; getLatestDialog
        // may be null, hence the null-safe check.
        idleFor(1500)
        assertEquals(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.time), (loaded.getChildAt(0) as FormTextFieldContainer).text)
        assertFalse("a time picker opened by itself", ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun aTimeInAHalfHourZoneIsShownAndSentAtItsInstant() {
        val screen = open("jobs/dates_calendar", "DatesCalendar")
        (screen.screenData.data["screen_data"] as JSONObject).put("time_zone", "Asia/Kolkata")
        val day = Calendar.getInstance(utc).apply { add(Calendar.DAY_OF_MONTH, 2) }
        val dayText = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc }.format(day.time)
        val field = (screen.fields["appointment"] as FormDateTimePickerContainer).getField()
        val copy = field.deepCopy(null, screen.screenData, null, null, null).apply {
            params.remove("TDFieldOptionGetTimeAfterDateSelection")
            text = "${dayText}T09:30:00Z"
        }

        val loaded = FormDateTimePickerContainer(activity, screen, copy)
        // 9:30 UTC is 3:00 PM in India (UTC+5:30).
        assertEquals("3:00 PM", (loaded.getChildAt(1) as FormTextFieldContainer).text)
        // The value is sent as the same UTC instant it was loaded with, not the India local time.
        assertEquals("${dayText}T09:30:00Z", loaded.getFieldValue())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, as the months' heights are
    fun aTimeBookedOnADeviceInNewYorkIsTheOneNoLongerOffered() {
        // The schedule is in UTC, which the screen names; the device is not.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        // A Monday to Thursday of next month, after its 1st: 10:00 AM and 3:00 PM are in the schedule.
        val day = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 2)
            // Day 2 and then one month ahead always lands after the 1st of next month; the loop
            // then moves on to a Monday to Thursday.
            add(Calendar.MONTH, 1)
            while (get(Calendar.DAY_OF_WEEK) !in Calendar.MONDAY..Calendar.THURSDAY) add(Calendar.DAY_OF_MONTH, 1)
        }
        // Formatted in the device zone, New York here; the calendar cells use the same zone.
        val dayText = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)

        /** Opens the appointment screen and picks [day] on its calendar: the time dialog shown. */
        fun pickTheDay(): Pair<BaseViewController, Dialog> {
            // Each call opens the screen again, so the second call sees the free times the backend
            // sends after the booking.
            val screen = open("jobs/dates_calendar", "DatesCalendar")
            val dateView = (screen.fields["appointment"] as FormDateTimePickerContainer).getChildAt(0) as FormTextFieldContainer
            (dateView.formContainer as CalendarPickerFormContainerView).textInputView.performClick()
            val calendarDialog = ShadowDialog.getLatestDialog()
            idleFor(200)
            dayCell(calendarDialog.findViewById(R.id.dialog_calendar_view), day.time).performClick()
            waitFor("the time picker") { ShadowDialog.getLatestDialog() !== calendarDialog && ShadowDialog.getLatestDialog().isShowing }
            return screen to ShadowDialog.getLatestDialog()
        }

        val (screen, timeDialog) = pickTheDay()
        val times = timeDialog.findViewById<ObservableNumberPicker>(R.id.datepicker_hour)
        // Chosen by label rather than index, since which times are offered depends on the day.
        times.position = times.displayedValues.indexOf("10:00 AM")
        timeDialog.findViewById<View>(R.id.dialog_ok).performClick()
        screen.fields["dates_calendar_send"]!!.performClick()
        waitForScreen("DatesAppointmentResult")
        // The 10:00 AM shown is stored as 10:00Z: times are shown in the schedule's UTC, not in
        // New York time.
        assertEquals("${dayText}T10:00:00Z", BackendStore.records("dates_appointments").last().getString("appointment"))

        // Backing out to Home lets pickTheDay open the screen from the same starting point again.
        activity.onBackPressed()
        waitForScreen("DatesCalendar")
        activity.onBackPressed()
        waitForScreen("Home")
        val offered = pickTheDay().second.findViewById<ObservableNumberPicker>(R.id.datepicker_hour).displayedValues.toList()
        assertFalse("10:00 AM is booked", "10:00 AM" in offered)
        assertTrue("3:00 PM is still free", "3:00 PM" in offered)
    }

    @Test
    fun theNextMonthArrowReachesTheLastDayThatCanBeBooked() {
        val screen = open("jobs/dates_calendar", "DatesCalendar")
        val dateView = (screen.fields["appointment"] as FormDateTimePickerContainer).getChildAt(0) as FormTextFieldContainer
        (dateView.formContainer as CalendarPickerFormContainerView).textInputView.performClick()
        idleFor(200)
        // The screen's days run to 42 days from today.
        val lastDay = Calendar.getInstance(utc).apply { add(Calendar.DAY_OF_MONTH, 42) }
        val calendar = ShadowDialog.getLatestDialog().findViewById<TDCalendarPicker>(R.id.dialog_calendar_view)
        // The last bookable day is reached through the next-month arrow and is enabled.
        assertTrue(dayCell(calendar, lastDay.time).isEnabled)
    }

    @Test
    fun pickAVisitDayAndTimeOnTheCalendar() {
        val screen = open("jobs/dates_visit", "DatesVisit")
        val picker = screen.fields["visit"] as VisitCalendarPicker
        idleFor(200)
        val calendar = picker.findViewById<TDCalendarPicker>(R.id.calendar_view)
        // The first Sunday after today; the Monday after it is then an open day.
        val sunday = Calendar.getInstance(utc).apply {
            add(Calendar.DAY_OF_MONTH, 1)
            while (get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) add(Calendar.DAY_OF_MONTH, 1)
        }
        assertFalse("Sundays are closed", dayCell(calendar, sunday.time).isEnabled)
        val monday = (sunday.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        val cell = dayCell(calendar, monday.time)
        assertTrue(cell.isEnabled)
        cell.performClick()
        idleFor(200)

        val grid = picker.findViewById<SelectionGrid>(R.id.time_slot_grid)
        assertEquals(View.VISIBLE, grid.visibility)
        // The grid may not create its items until it is measured, so it is laid out at 600 wide
        // when it has no children.
        if (grid.childCount == 0) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            grid.layout(0, 0, 600, grid.measuredHeight)
        }
        val slots = (0 until grid.childCount).map { grid.getChildAt(it) as SelectionItemTextView }
        assertEquals(listOf("9:00 AM", "10:30 AM", "1:00 PM", "3:30 PM", "6:00 PM"), slots.map { it.text.toString() })
        // Index 3 is 3:30 PM, which gives 15:30Z on the picked Monday.
        slots[3].performClick()
        val dayText = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc }.format(monday.time)
        assertEquals("${dayText}T15:30:00Z", picker.getFieldValue())

        screen.fields["dates_visit_send"]!!.performClick()
        val result = waitForScreen("DatesVisitResult")
        assertTrue((result.fields["dates_visit_done"] as TextView).text.toString().startsWith("Your visit is at ${dayText}T15:30:00Z"))
    }

    @Test
    fun theVisitTimesTitleNamesThePickedDayOnADeviceInNewYork() {
        // The visit screen's days are in UTC, which the screen names; the device is not.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val picker = open("jobs/dates_visit", "DatesVisit").fields["visit"] as VisitCalendarPicker
        idleFor(200)
        // Midnight UTC on the Monday, so formatting in UTC names that Monday, whatever the device
        // zone is.
        val monday = Calendar.getInstance(utc).apply {
            add(Calendar.DAY_OF_MONTH, 1)
            while (get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        dayCell(picker.findViewById(R.id.calendar_view), monday.time).performClick()
        val mondayText = DateFormat.getDateInstance(DateFormat.MEDIUM).apply { timeZone = utc }.format(monday.time)
        // The title names the picked day as a medium date in UTC and ends with an asterisk.
        assertEquals("Visit times for $mondayText*", picker.findViewById<TextView>(R.id.txt_time_title).text.toString())
    }

    @Test
    fun setATimeOnTheWheels() {
        val screen = open("jobs/dates_wheels", "DatesWheels")
        val wheels = screen.fields["reminder_time"] as TimePickerWheel
        // The screen's initial value is 08:15.
        assertEquals("08:15", wheels.getFieldValue())
        val hours = wheels.getChildAt(0) as BaseWheel
        // The wheel needs a height and an item height before a drag can move it.
        if (hours.height == 0) {
            wheels.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED)
            wheels.layout(0, 0, wheels.measuredWidth, wheels.measuredHeight)
        }
        // Dragging up by two rows brings the hour two steps on.
        drag(hours, -2.2f * hours.itemHeight)
        assertEquals("10:15", wheels.getFieldValue())
        // Dragging down by three rows brings the minute three steps back.
        val minutes = wheels.getChildAt(1) as BaseWheel
        // 3.1 rows down moves the minute from 15 back to 12, one minute per row.
        drag(minutes, 3.1f * minutes.itemHeight)
        assertEquals("10:12", wheels.getFieldValue())

        screen.fields["dates_wheels_send"]!!.performClick()
        val result = waitForScreen("DatesReminderResult")
        assertTrue((result.fields["dates_reminder_done"] as TextView).text.toString().startsWith("We will remind you at 10:12 UTC"))
    }

    private fun drag(view: View, dy: Float) {
        // Starts at the wheel's centre; ten moves 10 ms apart, then the release at 200 ms.
        val x = view.width / 2f
        val y = view.height / 2f
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        val steps = 10
        for (i in 1..steps) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y + dy, 0))
    }

    /** The user moving [picker] by [steps] values (as a scroll does: the change is reported). */
    private fun userScrolls(picker: NumberPicker, steps: Int) {
        // A target outside the picker's range is silently ignored, so callers may over-scroll.
        val target = picker.value + steps
        if (target < picker.minValue || target > picker.maxValue) return
        // The private setValueInternal is called with notify set to true so the value-change
        // listeners fire, which the public setValue does not do.
        val setValueInternal = NumberPicker::class.java.getDeclaredMethod(
            "setValueInternal", Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType
        )
        setValueInternal.isAccessible = true
        setValueInternal.invoke(picker, target, true)
    }

    /**
     * The cell of [date]'s day in the month [calendar] shows, tapping its next-month arrow until
     * that month is shown, each month whole, its title included.
     */
    private fun dayCell(calendar: TDCalendarPicker, date: Date): CalendarCellView {
        // Both the wanted date and the cell dates are formatted in the default zone.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val wanted = dayFormat.format(date)
        val frame = calendar.parent as View
        val next = frame.findViewById<View>(R.id.calendar_next_button)
        val previous = frame.findViewById<View>(R.id.calendar_previous_button)
        // Bounded by the adapter's month count, so each month is tried at most once.
        repeat(calendar.adapter.count) {
            val month = calendar.getChildAt(0) as MonthView
            assertEquals("the month's title is shown", 0, month.top)
            assertTrue("the month is shown whole", month.bottom <= calendar.height)
            // The return exits dayCell directly from inside let and repeat, which both inline
            // their lambdas.
            month.cells.firstOrNull { dayFormat.format(it.date) == wanted }?.let { return it }
            assertTrue("the next-month arrow is enabled before $wanted", next.isEnabled)
            next.performClick()
            // The previous arrow turns on after the first move; in later rounds it is already on,
            // so the 200 ms idle below lets the new month settle.
            waitFor("the next month") { previous.isEnabled }
            idleFor(200)
        }
        throw AssertionError("no cell for $wanted")
    }
}
