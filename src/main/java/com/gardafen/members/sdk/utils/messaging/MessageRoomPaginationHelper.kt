package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONObject

/**
 * Loads older messages when a message room is scrolled near its top.
 *
 * The room's pagination JSON says how to ask for the next older page, e.g.
 * `{"before_id": 21, "per_page": 20, "has_more": true}`. Every entry but [HAS_MORE_KEY] is sent
 * with the page request; a page answers the next pagination JSON. `"has_more": false` ends the
 * pagination.
 */
class MessageRoomPaginationHelper(
    scrollView: ScreenScrollView,
    listener: PaginationListener<JSONObject>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginationHelper<JSONObject>(
    scrollView,
    MIN_REQUEST_OFFSET,
    PaginationOrientation.REVERSE,
    listener,
    itemsContainer,
    context
) {

    private val scrollListener = ScrollListener()

    init {
        attachScrollListener()
    }

    override fun provideListener(): ViewTreeObserver.OnScrollChangedListener = scrollListener

    override fun proceedPaginationPage(): JSONObject {
        val pagination = paginationJSON
        if (pagination == null || !pagination.optBoolean(HAS_MORE_KEY, true)) {
            disablePagination()
            return JSONObject()
        }
        val page = JSONObject(pagination.toString())
        page.remove(HAS_MORE_KEY)
        return page
    }

    override fun onLoadSuccess(paginationJSON: JSONObject?) {
        super.onLoadSuccess(paginationJSON)
        // An answer without pagination, or one saying there is no more, ends it.
        if (paginationJSON == null || !paginationJSON.optBoolean(HAS_MORE_KEY, true)) {
            disablePagination()
        }
    }

    /**
     * Merges the pagination block that came with a live message (it carries the "record_id" of
     * the newest record) into the current pagination.
     */
    fun mergeAdditionalPaginationData(json: JSONObject) {
        val merged = paginationJSON?.let { JSONObject(it.toString()) } ?: JSONObject()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            merged.put(key, json.opt(key))
        }
        paginationJSON = merged
    }

    companion object {
        const val HAS_MORE_KEY = "has_more"

        /** How near the top (in pixels) a scroll towards it asks for the next page. */
        private const val MIN_REQUEST_OFFSET = 200
    }
}
