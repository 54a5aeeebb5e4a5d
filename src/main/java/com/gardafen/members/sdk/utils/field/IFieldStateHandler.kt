package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldActionEvent
import org.json.JSONArray

/**
 * Applies action event states to a screen's views. A state is `{"tags": "a|b", "properties":
 * [{"type", "value"}...]}`: each property goes to the views tagged with one of the tags.
 */
interface IFieldStateHandler {

    /**
     * Applies the states of the entries of [actionEventStates] (`{"event": name, "states": [...]}`)
     * whose event is [event]; an entry without an event applies to every event.
     */
    fun handleActionEvent(event: FieldActionEvent, actionEventStates: JSONArray?)

    /** Applies each of [states]. */
    fun handleStates(states: JSONArray?)
}
