package com.gardafen.members.sdk.data

import org.json.JSONArray

/**
 * One chip of a suggestion chips field: its label, the value it gives the field when selected,
 * whether it starts selected, the action a tap runs, the action its close icon runs, and the
 * state changes the screen makes while it is the selected chip.
 */
data class ChipData(
    val title: String? = null,
    val optionValue: String? = null,
    val isSelected: Boolean = false,
    val action: Action? = null,
    val dismissAction: Action? = null,
    val actionEventStates: List<ActionEventState>? = null
) {
    /** The states (each with its "tags" and "properties") handed to the controller. */
    data class ActionEventState(val states: JSONArray)
}
