package com.gardafen.members.sdk.utils

import android.app.Activity
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.json.JSONArray
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * The days and times a date/time field offers, read from its "field_data":
 * - "min_date", "max_date": first and last day ("yyyy-MM-dd"), else today and today + "days_ahead"
 *   (default [DEFAULT_DAYS_AHEAD]) days;
 * - "schedule_delay": seconds from now before the earliest time that can be picked (default 0);
 * - "disabled_weekdays": weekday names ("SATURDAY") that can't be picked;
 * - "times": the times of a day ("9:00 AM"), else every "time_interval" minutes (default 30) from
 *   "start_time" (default "8:00 AM") to "end_time" (default "5:00 PM").
 * Days are taken in the controller's time zone.
 */
class CalendarUtils(
    private val activity: Activity,
    controller: BaseViewController,
    private val field: Field
) {

    /** Id of the controller's time zone, e.g. "America/New_York". */
    val timeZone: String = controller.getTimeZone()?.takeIf { it.isNotBlank() } ?: TimeZone.getDefault().id

    private val zone: TimeZone = TimeZone.getTimeZone(timeZone)

    private fun data(key: String): Any? = Misc.fieldDataObject(field, key)

    private fun dataString(key: String): String? = (data(key) as? String)?.takeIf { it.isNotBlank() }

    private fun dataInt(key: String, default: Int): Int = when (val value = data(key)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }

    private fun calendar(): Calendar = Calendar.getInstance(zone, Locale.getDefault())

    private fun startOfDay(calendar: Calendar): Calendar = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun parseDay(text: String?): Calendar? {
        text ?: return null
        val format = SimpleDateFormat(DAY_FORMAT, Locale.US).apply { timeZone = zone }
        return try {
            calendar().apply { time = format.parse(text)!! }.let(::startOfDay)
        } catch (e: ParseException) {
            null
        }
    }

    /** The earliest instant that can be picked: now plus the schedule delay, or the first day. */
    private fun earliestInstant(): Calendar {
        val now = calendar().apply { add(Calendar.SECOND, dataInt("schedule_delay", 0)) }
        val firstDay = parseDay(dataString("min_date"))
        return if (firstDay != null && firstDay.after(now)) firstDay else now
    }

    /**
     * The earliest date that can be picked. With [selectedTime], the first day on which that time
     * of day is still ahead: the earliest instant's day at that time, else the start of the next
     * day.
     */
    fun minDate(selectedTime: GregorianCalendar?): Date {
        val earliest = earliestInstant()
        if (selectedTime == null) {
            return earliest.time
        }
        val sameDay = (earliest.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (!sameDay.before(earliest)) {
            return earliest.time
        }
        return startOfDay(earliest.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }.time
    }

    /** The end of the range (exclusive): the start of the day after the last day. */
    fun maxDate(): Date {
        val lastDay = parseDay(dataString("max_date"))
            ?: startOfDay(calendar()).apply { add(Calendar.DAY_OF_MONTH, dataInt("days_ahead", DEFAULT_DAYS_AHEAD)) }
        return lastDay.apply { add(Calendar.DAY_OF_MONTH, 1) }.time
    }

    /**
     * True when [date] can be picked: its day lies in the range and is not a disabled weekday, and
     * its time (its day at [selectedTime] when given) is not before the earliest instant. A date at
     * midnight in its own calendar with no [selectedTime] stands for its whole day, so it passes
     * while any of the day is ahead. [useMinDateHack] checks the day alone, for a day whose times
     * have all passed.
     */
    fun isValidDate(selectedTime: GregorianCalendar?, date: GregorianCalendar, useMinDateHack: Boolean): Boolean {
        val day = startOfDay(calendar().apply { time = date.time })
        val earliest = earliestInstant()
        val earliestDay = startOfDay(earliest.clone() as Calendar)
        if (day.before(earliestDay) || !day.time.before(maxDate())) {
            return false
        }
        val weekday = day.get(Calendar.DAY_OF_WEEK)
        if (disabledWeekdays().contains(weekday)) {
            return false
        }
        if (useMinDateHack) {
            return true
        }
        val instant = calendar().apply { time = date.time }
        if (selectedTime != null) {
            instant.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY))
            instant.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE))
            instant.set(Calendar.SECOND, 0)
            instant.set(Calendar.MILLISECOND, 0)
        } else if (date.get(Calendar.HOUR_OF_DAY) == 0 && date.get(Calendar.MINUTE) == 0
            && date.get(Calendar.SECOND) == 0 && date.get(Calendar.MILLISECOND) == 0) {
            // A whole day of the picker's calendar (its midnight, in the device's zone): valid
            // while its end is still ahead.
            instant.add(Calendar.DAY_OF_MONTH, 1)
            instant.add(Calendar.MILLISECOND, -1)
        }
        return !instant.before(earliest)
    }

    private fun disabledWeekdays(): Set<Int> {
        val names = data("disabled_weekdays") as? JSONArray ?: return emptySet()
        val symbols = java.text.DateFormatSymbols(Locale.US).weekdays
        return (0 until names.length()).mapNotNull { i ->
            val name = names.optString(i)
            symbols.indexOfFirst { it.equals(name, ignoreCase = true) }.takeIf { it > 0 }
        }.toSet()
    }

    /**
     * The times of a day ("h:mm AM"), from the field data. [date] is the day they are for (all days
     * have the same times).
     */
    fun timesStringArray(date: Date?): Array<String> {
        (data("times") as? JSONArray)?.let { times ->
            return (0 until times.length()).map { times.optString(it) }.filter { it.isNotEmpty() }.toTypedArray()
        }
        val start = getTimeFromString(dataString("start_time") ?: DEFAULT_START_TIME) ?: return emptyArray()
        val end = getTimeFromString(dataString("end_time") ?: DEFAULT_END_TIME) ?: return emptyArray()
        val step = dataInt("time_interval", DEFAULT_TIME_INTERVAL).coerceAtLeast(1)
        val format = SimpleDateFormat(OPTION_TIME_FORMAT, Locale.US)
        val times = ArrayList<String>()
        var minutes = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE)
        val last = end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE)
        val slot = GregorianCalendar(Locale.US)
        while (minutes <= last) {
            slot.set(2000, Calendar.JANUARY, 1, minutes / 60, minutes % 60, 0)
            times.add(format.format(slot.time))
            minutes += step
        }
        return times.toTypedArray()
    }

    /**
     * The time of day in [s] ("9:30 AM", "09:30 AM" or "21:30") as a calendar whose HOUR_OF_DAY and
     * MINUTE are set; null when there is none.
     */
    fun getTimeFromString(s: String?): Calendar? {
        if (s.isNullOrBlank()) return null
        for (pattern in TIME_PATTERNS) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            try {
                val parsed = format.parse(s.trim()) ?: continue
                return GregorianCalendar().apply { time = parsed }
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }

    /** The instant in an initial value "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC); null when unreadable. */
    fun parseInitialValue(value: String): Date? {
        val format = SimpleDateFormat(Misc.RAW_DATE_FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return try {
            format.parse(value)
        } catch (e: ParseException) {
            null
        }
    }

    /** The earliest day that can be picked in the controller's time zone, and that zone. */
    val allowedMinDateForTimezone: Pair<LocalDate, DateTimeZone>
        get() {
            val dateTimeZone = DateTimeZone.forTimeZone(zone)
            return Pair(LocalDate(earliestInstant().timeInMillis, dateTimeZone), dateTimeZone)
        }

    companion object {
        const val DEFAULT_DAYS_AHEAD = 60
        const val DEFAULT_TIME_INTERVAL = 30
        const val DEFAULT_START_TIME = "8:00 AM"
        const val DEFAULT_END_TIME = "5:00 PM"
        private const val DAY_FORMAT = "yyyy-MM-dd"
        private const val OPTION_TIME_FORMAT = "h:mm aa"
        private val TIME_PATTERNS = listOf("h:mm aa", "HH:mm")

        /**
         * A format of [pattern] in the device's language, or in US English when [value] can't be
         * read that way (e.g. "AM"/"PM" under a language that names them otherwise).
         */
        @JvmStatic
        fun dateFormatWithLocale(value: String?, pattern: String): DateFormat {
            val local = SimpleDateFormat(pattern, Locale.getDefault())
            if (value == null) return local
            return try {
                local.parse(value)
                local
            } catch (e: ParseException) {
                SimpleDateFormat(pattern, Locale.US)
            }
        }

        /** The controller's time zone, or the device's when it has none. */
        @JvmStatic
        fun getTimeZone(controller: IFieldControllerActions): TimeZone {
            val id = (controller as? BaseViewController)?.getTimeZone()?.takeIf { it.isNotBlank() }
            return id?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        }
    }
}
