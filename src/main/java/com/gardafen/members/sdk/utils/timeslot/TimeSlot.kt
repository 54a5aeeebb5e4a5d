package com.gardafen.members.sdk.utils.timeslot

/**
 * Describes a single minute *today or tomorrow*.
 */
data class TimeSlot(
    val day: Day,
    val time: Time,
)
