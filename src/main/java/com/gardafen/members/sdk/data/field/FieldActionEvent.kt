package com.gardafen.members.sdk.data.field

/**
 * Something that happened to a field ("onClick", "onMarkerSelect"...). The field's
 * data.actionEventStates entries with this event name say which views change and how.
 */
data class FieldActionEvent(val name: String) {
    companion object {
        @JvmField
        val ON_CLICK_EVENT = FieldActionEvent("onClick")
    }
}
