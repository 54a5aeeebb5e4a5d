/*
 * Holds a 24-hour time whose constructor throws IllegalArgumentException on an out-of-range hour
 * or minute, using range checks that can also be called on their own.
 */
package com.gardafen.members.sdk.utils.timeslot

import androidx.annotation.IntRange

data class Time(
    @IntRange(from = 0, to = 23) val hour: Int,
    @IntRange(from = 0, to = 59) val minute: Int
) {
    init {
        assertHour(hour)
        assertMinute(minute)
    }

    override fun toString(): String {
        // Pads both fields to two digits, so Time(8, 5) prints 08:05.
        return "%02d:%02d".format(hour, minute)
    }

    companion object {
        fun assertHour(hour: Int) {
            require(hour in 0..23) { "Hour must be in range 0..23" }
        }

        fun assertMinute(minute: Int) {
            require(minute in 0..59) { "Minute must be in range 0..59" }
        }
    }
}
