package com.gardafen.members.sdk.views.timepicker.adapters

import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

/**
 * 12-hour clock hours: index 0 is "1" up to index 11, "12". Index -1 is also "12", so a wheel can
 * start a day half at 12 (12 PM) and run on to 1, 2...
 */
class HoursAdapter : BaseWheelAdapter() {

    override fun getValue(position: Int): String = if (position == -1) "12" else (position + 1).toString()

    override fun getPosition(value: String): Int {
        val hour = value.trim().toIntOrNull() ?: return -1
        return if (hour in 1..12) hour - 1 else -1
    }

    override fun getTextWithMaximumLength(): String = "12"
}
