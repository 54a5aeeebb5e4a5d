package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * An action button under a message: a title ([text]), the action's label ([actionText]) with an
 * optional icon, and the tooltip shown when it is tapped while disabled.
 */
data class ChatActionData(
    val action: Action?,
    val actionEventStates: JSONArray?,
    val isEnabled: Boolean?,
    val tags: List<String>?,
    val tooltipData: TooltipData?,
    val iconResourceName: String?,
    val text: String?,
    val actionText: String?,
) {
    data class TooltipData(val text: String?)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): ChatActionData = ChatActionData(
            action = json.optJSONObject("action")?.let { ScreenParser.parseAction(it) },
            actionEventStates = json.optJSONArray("actionEventStates"),
            isEnabled = if (json.has("is_enabled") && !json.isNull("is_enabled")) json.optBoolean("is_enabled") else null,
            tags = json.optJSONArray("tags")?.let { tags -> List(tags.length()) { tags.optString(it) } },
            tooltipData = json.optJSONObject("tooltip")?.let { TooltipData(it.optStringOrNull("text")) },
            iconResourceName = json.optStringOrNull("icon"),
            text = json.optStringOrNull("text"),
            actionText = json.optStringOrNull("action_text"),
        )
    }
}
