/*
 * Checks TimeSlotHelper.findClosestAvailableSlot, which takes a first and last hour, a zone, a
 * step in minutes and a delay from now in seconds. Requests for tomorrow are only clamped and
 * rounded, so they have fixed answers. Requests for today depend on the clock, so they are
 * compared with a slot computed the same way with Calendar just before and just after the call.
 */
package com.gardafen.members.sdk.utils.timeslot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

/**
 * The rules TimeSlotHelper applies to a requested slot: the closest free slot today, rolling over
 * to tomorrow, and rounding up to the step.
 */
class TimeSlotHelperTest {

    private val utc = "UTC"

    @Test
    fun todayGivesTheClosestFreeSlotFromNowPlusTheDelay() {
        val helper = TimeSlotHelper(0, 23, utc, stepInMinutes = 15, delayFromNowInSec = 3600f)
        // Computing the expectation on both sides of the call lets the test pass even if a minute
        // boundary is crossed during it.
        val before = expectedSoonest(3600, 15)
        val slot = helper.findClosestAvailableSlot(Day.TODAY with Time(0, 0))
        val after = expectedSoonest(3600, 15)
        assertTrue("slot $slot, expected $before or $after", slot == before || slot == after)
    }

    @Test
    fun aRequestedTimeIsKeptBetweenTheDayLimits() {
        val helper = TimeSlotHelper(7, 21, utc)
        // 5:30 is before the first hour, so it becomes 7:00; 22:10 is after the last hour, so it
        // becomes 21:00, the last hour itself rather than the end of it.
        assertEquals(Day.TOMORROW with Time(7, 0), helper.findClosestAvailableSlot(Day.TOMORROW with Time(5, 30)))
        assertEquals(Day.TOMORROW with Time(21, 0), helper.findClosestAvailableSlot(Day.TOMORROW with Time(22, 10)))
        assertEquals(Day.TOMORROW with Time(13, 30), helper.findClosestAvailableSlot(Day.TOMORROW with Time(13, 30)))
    }

    @Test
    fun noFreeSlotLeftTodayRollsOverToTheFirstSlotTomorrow() {
        // Two days ahead is past today's last hour, whatever the time now.
        val helper = TimeSlotHelper(7, 21, utc, delayFromNowInSec = 2 * 24 * 3600f)
        // Noon today plus a two-day delay is past today's limit, so the answer is tomorrow's first
        // hour, 7:00.
        assertEquals(Day.TOMORROW with Time(7, 0), helper.findClosestAvailableSlot(Day.TODAY with Time(12, 0)))
    }

    @Test
    fun aChangedDelayIsUsedByTheNextSearch() {
        val helper = TimeSlotHelper(0, 23, utc, delayFromNowInSec = 0f)
        // The delay is a var that is read when the search runs, not when the helper is built.
        helper.delayFromNowInSec = 2 * 24 * 3600f
        assertEquals(Day.TOMORROW with Time(0, 0), helper.findClosestAvailableSlot(Day.TODAY with Time(0, 0)))
    }

    @Test
    fun timesAreRoundedUpToTheStep() {
        val quarters = TimeSlotHelper(0, 23, utc, stepInMinutes = 15)
        // 10:07 rounds up to 10:15, and 10:45 stays because it is already on the step.
        assertEquals(Time(10, 15), quarters.findClosestAvailableSlot(Day.TOMORROW with Time(10, 7)).time)
        assertEquals(Time(10, 45), quarters.findClosestAvailableSlot(Day.TOMORROW with Time(10, 45)).time)
        // 10:50 rounds up across the hour to 11:00.
        assertEquals(Time(11, 0), quarters.findClosestAvailableSlot(Day.TOMORROW with Time(10, 50)).time)
        val thirds = TimeSlotHelper(0, 23, utc, stepInMinutes = 20)
        // With a 20-minute step, 10:07 becomes 10:20 and 10:41 becomes 11:00.
        assertEquals(Time(10, 20), thirds.findClosestAvailableSlot(Day.TOMORROW with Time(10, 7)).time)
        assertEquals(Time(11, 0), thirds.findClosestAvailableSlot(Day.TOMORROW with Time(10, 41)).time)
    }

    /** Now plus [delaySec], rounded up to [step] minutes, as a slot (tomorrow at 0:00 past 23:00). */
    private fun expectedSoonest(delaySec: Int, step: Int): TimeSlot {
        val now = Calendar.getInstance(TimeZone.getTimeZone(utc))
        val today = now.get(Calendar.DAY_OF_YEAR)
        now.add(Calendar.SECOND, delaySec)
        // Leftover seconds count as part of a minute: 10:15:01 must go up to 10:30, not stay at
        // 10:15.
        val remainder = now.get(Calendar.SECOND) != 0 || now.get(Calendar.MILLISECOND) != 0
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        val minute = now.get(Calendar.MINUTE)
        // For example, minute 7 with step 15 adds (7/15 + 1) * 15 - 7 = 8, giving minute 15.
        if (minute % step != 0 || remainder) now.add(Calendar.MINUTE, (minute / step + 1) * step - minute)
        // Today counts only while the date is unchanged and the time is at most 23:00, the last
        // hour used in these tests; otherwise the helper starts tomorrow at 0:00.
        val stillToday = now.get(Calendar.DAY_OF_YEAR) == today && now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) <= 23 * 60
        return if (stillToday) Day.TODAY with Time(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        else Day.TOMORROW with Time(0, 0)
    }
}
