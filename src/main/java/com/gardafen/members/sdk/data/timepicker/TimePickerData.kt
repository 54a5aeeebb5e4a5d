package com.gardafen.members.sdk.data.timepicker

import org.json.JSONObject

/**
 * The bounds and start value of a time picker wheel, from the field data's "time_picker" object:
 * `{"min_time": "9:00 AM", "max_time": "5:30 PM", "initial_value": "10:15 AM"}`; each key is
 * optional (camelCase keys are read too).
 */
class TimePickerData(
    val minTime: TimePickerFormat?,
    val maxTime: TimePickerFormat?,
    val initialValue: TimePickerFormat?
) {
    val isThereMinTime: Boolean
        get() = minTime != null

    val isThereMaxTime: Boolean
        get() = maxTime != null

    /** True when both bounds fall in the same half of the day. */
    val isSameDayTime: Boolean
        get() = minTime != null && maxTime != null && minTime.dayTime == maxTime.dayTime

    companion object {
        fun fromJson(json: JSONObject): TimePickerData? {
            fun time(vararg keys: String): TimePickerFormat? =
                keys.firstNotNullOfOrNull { key -> json.optString(key).takeIf { it.isNotEmpty() } }
                    ?.let { TimePickerFormat.fromString(it) }

            return TimePickerData(
                time("min_time", "minTime"),
                time("max_time", "maxTime"),
                time("initial_value", "initialValue")
            )
        }
    }
}
