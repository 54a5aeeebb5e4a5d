/*
 * Maps wheel indexes to DayTime names and back, by the enum's order.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import com.gardafen.members.sdk.data.timepicker.TimePickerFormat.DayTime
import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

/**
 * The day halves: index 0 is "AM", index 1 is "PM".
 */
class DayTimeAdapter : BaseWheelAdapter() {

    override fun getValue(position: Int): String = DayTime.values().getOrNull(position)?.name ?: ""

    /**
     * The text is trimmed and uppercased first, so lowercase or padded text matches a name; no
     * match gives -1.
     */
    override fun getPosition(value: String): Int = DayTime.values().indexOfFirst { it.name == value.trim().uppercase() }

    override fun getTextWithMaximumLength(): String = DayTime.values().maxByOrNull { it.name.length }!!.name
}
