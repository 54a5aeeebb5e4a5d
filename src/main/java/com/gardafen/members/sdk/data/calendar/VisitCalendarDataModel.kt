package com.gardafen.members.sdk.data.calendar

import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The visit days and times of a calendar field, from its "field_data":
 * `{"days_ahead": 30, "times": ["9:00 AM", "1:30 PM"], "disabled_weekdays": ["SUNDAY"],
 * "schedule_delay": 3600}`. The days run from today to today + days_ahead (default 30), each
 * offering the same times, except disabled weekdays; a time is free when it is at least
 * schedule_delay seconds (default 0) from now. Days and times are taken in [timeZone].
 */
class VisitCalendarDataModel(
    private val timeZone: TimeZone,
    daysAhead: Int,
    val times: List<String>,
    private val disabledWeekdays: Set<Int>,
    private val scheduleDelaySeconds: Int
) : CalendarDataModel() {

    override val startDate: Calendar = startOfDay(Calendar.getInstance(timeZone))

    /** The day after the last day (the calendar's exclusive end). */
    override val endDate: Calendar = (startDate.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, daysAhead + 1) }

    override fun isDateSelectable(date: Date): Boolean {
        val day = startOfDay(calendar(date))
        if (day.before(startDate) || !day.before(endDate)) return false
        if (day.get(Calendar.DAY_OF_WEEK) in disabledWeekdays) return false
        return times.any { isTimeAvailable(day.time, it) }
    }

    /** True when [time] ("h:mm AM") on the day of [date] is far enough from now. */
    fun isTimeAvailable(date: Date, time: String): Boolean {
        val slot = slotOf(date, time) ?: return false
        val earliest = Calendar.getInstance(timeZone).apply { add(Calendar.SECOND, scheduleDelaySeconds) }
        return !slot.before(earliest)
    }

    /** The instant of [time] ("h:mm AM") on the day of [date]; null when [time] is unreadable. */
    fun slotOf(date: Date, time: String): Calendar? {
        val parsed = try {
            SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time.trim())
        } catch (e: ParseException) {
            null
        } ?: return null
        val timeOfDay = Calendar.getInstance(Locale.US).apply { this.time = parsed }
        return startOfDay(calendar(date)).apply {
            set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE))
        }
    }

    private fun calendar(date: Date): Calendar = Calendar.getInstance(timeZone).apply { time = date }

    companion object {
        const val DEFAULT_DAYS_AHEAD = 30
        const val TIME_FORMAT = "h:mm a"

        private fun startOfDay(calendar: Calendar): Calendar = calendar.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        fun fromJson(json: JSONObject, timeZone: TimeZone): VisitCalendarDataModel {
            val times = json.optJSONArray("times")?.let { array ->
                (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList()
            val weekdayNames = DateFormatSymbols(Locale.US).weekdays
            val disabled = (json.optJSONArray("disabled_weekdays") ?: JSONArray()).let { array ->
                (0 until array.length()).mapNotNull { i ->
                    weekdayNames.indexOfFirst { it.equals(array.optString(i), ignoreCase = true) }.takeIf { it > 0 }
                }.toSet()
            }
            return VisitCalendarDataModel(
                timeZone,
                json.optInt("days_ahead", DEFAULT_DAYS_AHEAD),
                times,
                disabled,
                json.optInt("schedule_delay", 0)
            )
        }
    }
}
