package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.extensions.time
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeConverter {

    private val timeFormat12Format by lazy { SimpleDateFormat("h:mm a", Locale.US) }

    private val calendar = Calendar.getInstance()

    /**
     * Converts 12h time to [Time] (24h).
     * Eg. 8:50 PM --> Time(hour = 20, minute = 50)
     *
     * @return [Time] or `null` if conversion failed
     */
    fun convert12toTime(hour: Int, minute: Int, suffix: TimeSuffix): Time? {
        val dateString = "$hour:$minute $suffix"
        calendar.time = timeFormat12Format.parseOrNull(dateString) ?: return null
        return calendar.time()
    }

    private fun SimpleDateFormat.parseOrNull(source: String): Date? = runCatching { parse(source) }.getOrNull()
}
