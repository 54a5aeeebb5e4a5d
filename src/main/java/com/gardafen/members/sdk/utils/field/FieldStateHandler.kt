package com.gardafen.members.sdk.utils.field

import android.view.View
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.extensions.containsPropertyAwareTags
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies action event states to the views [viewsProvider] gives at the time (so views made later
 * are reached): an IFieldPropertyAware view applies a property itself, other views through the
 * [provider]'s handlers.
 */
class FieldStateHandler(
    private val provider: FieldStateHandlersProvider,
    private val viewsProvider: () -> Set<View>,
) : IFieldStateHandler {

    constructor(viewsProvider: () -> Set<View>, provider: FieldStateHandlersProvider) : this(provider, viewsProvider)

    override fun handleActionEvent(event: FieldActionEvent, actionEventStates: JSONArray?) {
        actionEventStates ?: return
        for (i in 0 until actionEventStates.length()) {
            val entry = actionEventStates.optJSONObject(i) ?: continue
            if (entry.optString(EVENT_KEY, event.name) == event.name) {
                handleStates(entry.optJSONArray(STATES_KEY))
            }
        }
    }

    override fun handleStates(states: JSONArray?) {
        states ?: return
        val views = viewsProvider()
        for (i in 0 until states.length()) {
            val state = states.optJSONObject(i) ?: continue
            val tags = tagsOf(state)
            if (tags.isEmpty()) continue
            val properties = state.optJSONArray(PROPERTIES_KEY) ?: continue
            val targets = views.filter { it.containsPropertyAwareTags(tags) }
            for (j in 0 until properties.length()) {
                val property = properties.optJSONObject(j)?.let { FieldProperty.fromJsonOrNull(it) } ?: continue
                targets.forEach { apply(it, property) }
            }
        }
    }

    private fun apply(view: View, property: FieldProperty) {
        if (view is IFieldPropertyAware && view.applyProperty(property)) return
        provider.handlerFor(property.type)?.invoke(view, property)
    }

    /** The state's tags: a "|"-joined string or an array of strings. */
    private fun tagsOf(state: JSONObject): List<String> = when (val tags = state.opt(TAGS_KEY)) {
        is JSONArray -> (0 until tags.length()).mapNotNull { tags.optString(it).takeIf { tag -> tag.isNotEmpty() } }
        is String -> tags.split('|').filter { it.isNotEmpty() }
        else -> emptyList()
    }

    companion object {
        const val EVENT_KEY = "event"
        const val STATES_KEY = "states"
        const val TAGS_KEY = "tags"
        const val PROPERTIES_KEY = "properties"
    }
}
