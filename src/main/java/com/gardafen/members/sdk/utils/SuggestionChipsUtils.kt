package com.gardafen.members.sdk.utils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.Field
import org.json.JSONArray
import org.json.JSONObject

private val SELECTED_STATE = intArrayOf(android.R.attr.state_selected)
private val DEFAULT_STATE = intArrayOf()

/**
 * A chip's rounded background: [selectedBorder] on [selectedBackground] while the chip is
 * selected, [border] on [background] otherwise. The border is [borderThickness] pixels wide.
 */
fun createSuggestionChipBackgroundDrawable(
    cornerRadius: Float,
    borderThickness: Int,
    @ColorInt selectedBorder: Int,
    @ColorInt selectedBackground: Int,
    @ColorInt border: Int,
    @ColorInt background: Int
): Drawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    this.cornerRadius = cornerRadius
    color = ColorStateList(arrayOf(SELECTED_STATE, DEFAULT_STATE), intArrayOf(selectedBackground, background))
    setStroke(borderThickness, ColorStateList(arrayOf(SELECTED_STATE, DEFAULT_STATE), intArrayOf(selectedBorder, border)))
}

/**
 * The colour of a chip's label and close icon: [active] while the chip is selected, [default]
 * otherwise.
 */
fun createSuggestionChipContentColorStateList(@ColorInt active: Int, @ColorInt default: Int): ColorStateList =
    ColorStateList(arrayOf(SELECTED_STATE, DEFAULT_STATE), intArrayOf(active, default))

/**
 * The chips of a suggestion chips field, from the "chips" array of its field data:
 * ```
 * "field_data": { "chips": [ { "title": "Yes", "optionValue" | "option_value": "yes",
 *     "isSelected" | "selected": false, "action": Action, "dismissAction" | "dismiss_action": Action,
 *     "actionEventStates": [ { "states": [ { "tags": [...], "properties": [...] } ] } ] } ] }
 * ```
 * Without that array, the field's options are the chips (their text and value).
 */
fun Field.parseChipsData(): List<ChipData> {
    val chips = (data?.get("field_data") as? JSONObject)?.optJSONArray("chips")
        ?: return options.orEmpty().map { option ->
            ChipData(title = option.text, optionValue = option.value, isSelected = option.selected)
        }
    val result = ArrayList<ChipData>()
    for (i in 0 until chips.length()) {
        val json = chips.optJSONObject(i) ?: continue
        result += ChipData(
            title = json.stringOrNull("title"),
            optionValue = json.stringOrNull("optionValue") ?: json.stringOrNull("option_value"),
            isSelected = json.optBoolean("isSelected", json.optBoolean("selected", false)),
            action = (json.optJSONObject("action"))?.let { ScreenParser.parseAction(it) },
            dismissAction = (json.optJSONObject("dismissAction") ?: json.optJSONObject("dismiss_action"))
                ?.let { ScreenParser.parseAction(it) },
            actionEventStates = json.optJSONArray("actionEventStates")?.let { parseActionEventStates(it) }
        )
    }
    return result
}

private fun parseActionEventStates(array: JSONArray): List<ChipData.ActionEventState> {
    val states = ArrayList<ChipData.ActionEventState>()
    for (i in 0 until array.length()) {
        val json = array.optJSONObject(i) ?: continue
        states += ChipData.ActionEventState(json.optJSONArray("states") ?: JSONArray())
    }
    return states
}

private fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
