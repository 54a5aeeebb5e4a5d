package com.gardafen.members.sdk.utils

import org.json.JSONObject

/**
 * A screen's delegate that shows a list and takes new data for it, e.g. the answer of the action
 * of a screen opened over it.
 */
interface ListViewAction {
    fun reloadWithData(data: JSONObject?)
}
