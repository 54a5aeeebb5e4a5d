package com.gardafen.members.sdk.data.calendar

import java.util.Calendar
import java.util.Date

/**
 * What a calendar field offers: the first and last day it shows and which days can be picked.
 */
abstract class CalendarDataModel {
    abstract val startDate: Calendar
    abstract val endDate: Calendar

    abstract fun isDateSelectable(date: Date): Boolean
}
