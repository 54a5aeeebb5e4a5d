/*
 * Maps wheel indexes to two-digit minute texts and back.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

/**
 * Minutes "00" to "59"; the index is the minute.
 */
class MinutesAdapter : BaseWheelAdapter() {

    override fun getValue(position: Int): String = "%02d".format(position)

    override fun getPosition(value: String): Int {
        // " 07 " and "7" both give 7; non-numbers and values outside 0..59 give -1.
        val minute = value.trim().toIntOrNull() ?: return -1
        return if (minute in 0..59) minute else -1
    }

    override fun getTextWithMaximumLength(): String = "00"
}
