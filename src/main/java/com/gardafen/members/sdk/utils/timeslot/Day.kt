package com.gardafen.members.sdk.utils.timeslot

/**
 * The days a [TimeSlot] can fall on. [string] is the untranslated label the date picker shows.
 */
enum class Day(val string: String) {
    TODAY("Today"),
    TOMORROW("Tomorrow");

    object Factory {
        /**
         * The day whose label is [string], or null for any other label (such as "ASAP").
         */
        fun fromStringOrNull(string: String): Day? = values().firstOrNull { it.string == string }
    }
}

/**
 * The slot at [time] on this day.
 */
infix fun Day.with(time: Time): TimeSlot = TimeSlot(this, time)
