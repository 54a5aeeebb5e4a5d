package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.utils.timeslot.Time
import java.util.Calendar

/**
 * The hour of day and minute of this calendar, read in its own time zone.
 */
fun Calendar.time(): Time = Time(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE))

/**
 * Sets the hour of day and minute to [time], with zero seconds and milliseconds; the date is kept.
 */
fun Calendar.set(time: Time) {
    set(Calendar.HOUR_OF_DAY, time.hour)
    set(Calendar.MINUTE, time.minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Rounds this calendar up so that [field] is a multiple of [step] and every smaller field is zero,
 * e.g. 10:07:30 with (MINUTE, 15) gives 10:15:00 and 10:15:01 gives 10:30:00. A value already on
 * the step stays. Overflow carries into the larger fields (10:50 gives 11:00).
 */
fun Calendar.ceil(field: Int, step: Int) {
    require(step > 0) { "Step must be positive" }
    val smallerFields = when (field) {
        Calendar.HOUR_OF_DAY, Calendar.HOUR -> listOf(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
        Calendar.MINUTE -> listOf(Calendar.SECOND, Calendar.MILLISECOND)
        Calendar.SECOND -> listOf(Calendar.MILLISECOND)
        Calendar.MILLISECOND -> emptyList()
        else -> throw IllegalArgumentException("Unsupported field: $field")
    }
    val hasRemainder = smallerFields.any { get(it) != 0 }
    smallerFields.forEach { set(it, 0) }
    val value = get(field)
    if (value % step != 0 || hasRemainder) {
        add(field, (value / step + 1) * step - value)
    }
}

/**
 * Sets the time of day to 00:00:00.000, keeping the date, in the calendar's time zone.
 */
fun Calendar.clearToMidnight() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Sets this calendar to the current instant.
 */
fun Calendar.setToCurrentTime() {
    timeInMillis = System.currentTimeMillis()
}
