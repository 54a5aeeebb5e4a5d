package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * Paging of a templated list (screen_data "pagination"): [perPage] rows a page and the names of
 * the fields that hold the controls:
 * `{"perPage": 10, "containerName": "pager", "prevButtonName": "prev", "nextButtonName": "next", "pageTextName": "pageText"}`.
 */
class TemplatedListPagination(
    val perPage: Int,
    val containerName: String,
    val prevButtonName: String,
    val nextButtonName: String,
    val pageTextName: String,
) {
    companion object Factory : JsonDeserializable<TemplatedListPagination> {
        /** Null unless perPage is above 0. */
        override fun fromJsonOrNull(json: JSONObject): TemplatedListPagination? {
            val perPage = json.optInt("perPage", 0).takeIf { it > 0 } ?: return null
            return TemplatedListPagination(
                perPage,
                json.optString("containerName"),
                json.optString("prevButtonName"),
                json.optString("nextButtonName"),
                json.optString("pageTextName"),
            )
        }
    }
}
