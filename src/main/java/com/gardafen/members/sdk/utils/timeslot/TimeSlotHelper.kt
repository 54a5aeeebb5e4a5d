package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.extensions.ceil
import com.gardafen.members.sdk.utils.extensions.clearToMidnight
import com.gardafen.members.sdk.utils.extensions.set
import com.gardafen.members.sdk.utils.extensions.setToCurrentTime
import com.gardafen.members.sdk.utils.extensions.time
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

class TimeSlotHelper(
    minHourOfDay: Int,
    maxHourOfDay: Int,
    timeZone: String? = null,
    private val stepInMinutes: Int = 15,
    /**
     * A delay [Float] in seconds.
     */
    var delayFromNowInSec: Float = 0f,
) {

    init {
        Time.assertHour(minHourOfDay)
        Time.assertHour(maxHourOfDay)
    }

    private val requestedTimeZone = runCatching { TimeZone.getTimeZone(timeZone) }.getOrNull()

    private val delayFromNowInMillis get() = (delayFromNowInSec * 1000L).roundToInt()

    private val min = todayMidnightCalendar(minHourOfDay)

    private val max = todayMidnightCalendar(maxHourOfDay)

    private val input = todayMidnightCalendar()

    private val soonestAvailable = Calendar.getInstance(requestedTimeZone ?: TimeZone.getDefault())

    /**
     * Finds the closest available [TimeSlot] to [toSlot].
     */
    fun findClosestAvailableSlot(toSlot: TimeSlot): TimeSlot {
        // Set the requested hour and minute, rounded up to the step
        input.set(toSlot.time)
        input.ceil(Calendar.MINUTE, stepInMinutes)

        return when (toSlot.day) {
            Day.TODAY -> {
                // Calculate the soonest available time slot starting now
                soonestAvailable.setToCurrentTime()
                soonestAvailable.add(Calendar.MILLISECOND, delayFromNowInMillis)
                soonestAvailable.ceil(Calendar.MINUTE, stepInMinutes)

                // Enforce that a calculated time slot is not earlier than the minimum
                soonestAvailable.coerceAtLeast(min).let { soonestTime ->
                    // If a time today is still within the maximum..
                    if (soonestTime <= max) {
                        // ..find a closest time slot
                        Day.TODAY.with(input.coerceIn(soonestTime, max).time())
                    } else {
                        // ..otherwise, fall back to the earliest time slot tomorrow.
                        Day.TOMORROW.with(min.time())
                    }
                }
            }
            Day.TOMORROW -> Day.TOMORROW.with(input.coerceIn(min, max).time())
        }
    }

    private fun todayMidnightCalendar(initialHour: Int? = null): Calendar {
        return Calendar.getInstance().apply {
            requestedTimeZone?.let { timeZone = it }
            clearToMidnight()
            initialHour?.let {
                set(Calendar.HOUR_OF_DAY, it)
            }
        }
    }
}
