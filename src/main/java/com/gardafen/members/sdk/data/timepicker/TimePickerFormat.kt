package com.gardafen.members.sdk.data.timepicker

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * A 12-hour clock time: [hours] "1".."12", [minutes] "00".."59" and the half of the day.
 */
class TimePickerFormat(
    hours: String,
    minutes: String,
    dayTime: DayTime
) {
    enum class DayTime { AM, PM }

    var hours: String = hours
        private set
    var minutes: String = minutes
        private set
    var dayTime: DayTime = dayTime
        private set

    /** Index of [hours] on an hour wheel: "1" is 0 and "12" is 11. */
    val hourIndex: Int
        get() = hours.toInt() - 1

    /** Hour of day 0..23 of this time. */
    val hourOfDay: Int
        get() = hours.toInt() % 12 + if (dayTime == DayTime.PM) 12 else 0

    fun setCurrentTimeValues(hours: String, minutes: String, dayTime: String) {
        this.hours = hours
        this.minutes = minutes
        this.dayTime = DayTime.valueOf(dayTime.trim().uppercase())
    }

    /**
     * This time of day today in the device's zone, as UTC "HH:mm" (24 hours), e.g. 2:30 PM in
     * New York in winter gives "19:30".
     */
    fun getUTCFormat(): String {
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minutes.toInt())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return SimpleDateFormat(UTC_FORMAT, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(calendar.time)
    }

    override fun toString(): String = "$hours:$minutes ${dayTime.name}"

    companion object {
        const val UTC_FORMAT = "HH:mm"

        private val TIME_PATTERN = Regex("""^\s*(\d{1,2}):(\d{2})\s*([AaPp][Mm])\s*$""")

        /** The current time of day, a new instance on every read. */
        val defaultValue: TimePickerFormat
            get() {
                val now = Calendar.getInstance()
                val hour12 = now.get(Calendar.HOUR).let { if (it == 0) 12 else it }
                return TimePickerFormat(
                    hour12.toString(),
                    "%02d".format(now.get(Calendar.MINUTE)),
                    if (now.get(Calendar.AM_PM) == Calendar.PM) DayTime.PM else DayTime.AM
                )
            }

        /** Reads "h:mm AM" / "h:mm PM"; null for any other text. */
        fun fromString(text: String?): TimePickerFormat? {
            val match = TIME_PATTERN.find(text ?: return null) ?: return null
            val hour = match.groupValues[1].toInt()
            val minute = match.groupValues[2].toInt()
            if (hour !in 1..12 || minute !in 0..59) return null
            return TimePickerFormat(
                hour.toString(),
                "%02d".format(minute),
                DayTime.valueOf(match.groupValues[3].uppercase())
            )
        }
    }
}
