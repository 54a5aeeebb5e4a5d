package com.gardafen.members.sdk.utils.timeslot

/**
 * The half of the day of a 12-hour time. [toString] gives the suffix as "h:mm a" reads it.
 */
enum class TimeSuffix(val string: String) {
    AM("AM"),
    PM("PM");

    override fun toString(): String = string

    object Factory {
        /**
         * The suffix whose label is [string] (case ignored); throws for any other text.
         */
        fun fromString(string: String): TimeSuffix =
            values().firstOrNull { it.string.equals(string.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown time suffix: $string")
    }
}
