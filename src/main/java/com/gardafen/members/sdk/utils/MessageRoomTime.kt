package com.gardafen.members.sdk.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The patterns message times are read with when no pattern is given. */
private val MESSAGE_TIME_PATTERNS = listOf(
    "yyyy-MM-dd'T'HH:mm:ssZ",
    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
)

/**
 * The time of a message as a message room shows it: "h:mm a" for a message of today, and
 * "MMM d, h:mm a" for an older one, in the device's time zone. Null when [timestamp] is null or
 * does not follow [pattern].
 */
fun formatTimeForMessageRoom(timestamp: String?, pattern: String): String? {
    val date = parseMessageRoomTime(timestamp, pattern) ?: return null
    val outPattern = if (isSameDay(date, Date())) "h:mm a" else "MMM d, h:mm a"
    return SimpleDateFormat(outPattern, Locale.getDefault()).format(date)
}

/**
 * The date of a message time: read with [pattern] when given, else with the usual ISO-8601
 * forms. Null when it cannot be read.
 */
fun parseMessageRoomTime(timestamp: String?, pattern: String? = null): Date? {
    if (timestamp.isNullOrBlank()) return null
    val patterns = if (pattern != null) listOf(pattern) else MESSAGE_TIME_PATTERNS
    for (candidate in patterns) {
        try {
            val format = SimpleDateFormat(candidate, Locale.US)
            format.isLenient = false
            return format.parse(timestamp) ?: continue
        } catch (e: ParseException) {
            // The next pattern is tried.
        } catch (e: IllegalArgumentException) {
            // The next pattern is tried.
        }
    }
    return null
}

/** Whether the two dates fall on the same day in the device's time zone. */
fun isSameDay(first: Date, second: Date): Boolean {
    val a = Calendar.getInstance().apply { time = first }
    val b = Calendar.getInstance().apply { time = second }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
