/*
 * Drives a search screen from JSON to a picked row: a parsed screen is pushed with a
 * CitySearchViewController, text is typed into its search field, and the results list and the pick
 * are checked. The subclass rebuilds filteredArray from the screen data's "items" in reloadData
 * and reads row texts back from that same array in getTextForIndex, so the adapter's row count and
 * row titles both come from it. The test expects the list to show and the note label to hide while
 * results are listed, and the reverse once a row is picked.
 */
package com.gardafen.members.sdk.controllers.shared

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.AccessibleListView
import com.gardafen.members.sdk.views.FormTextFieldContainer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/**
 * Search-as-you-type (J23): a screen whose controller is a SearchViewController, shown by
 * MainActivity. The controller here is the kind of subclass the base is written for: it gives
 * the rows (the screen data's "items" whose title holds the text typed) and their texts.
 */
@RunWith(RobolectricTestRunner::class)
class SearchViewControllerTest : AppTestSupport(clockStep = Duration.ofMillis(20)) {

    /** Filters the screen's items by the text typed. */
    class CitySearchViewController : SearchViewController() {
        companion object {
            const val NAME = "CitySearchViewController"
        }

        /**
         * The base method runs first; then filteredArray is cleared before refilling, so each call
         * holds only the matches for the current text and never keeps rows from an earlier
         * keystroke.
         */
        override fun reloadData(searchingText: String) {
            super.reloadData(searchingText)
            filteredArray.clear()
            // The cast throws if the screen data has no "items" entry or it is not a JSON array.
            val items = Misc.screenDataObject(screenData, "items") as JSONArray
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // The match ignores case and keeps JSON order: "port" keeps Portland and Porto and
                // drops Austin, and an empty text matches every title.
                if (item.getString("title").contains(searchingText, ignoreCase = true)) filteredArray.add(item)
            }
            searchResultsAdapter.notifyDataSetChanged()
        }

        /**
         * The index refers to filteredArray, not to the screen's items, so it must be below the
         * filtered size.
         */
        override fun getTextForIndex(index: Int): String = filteredArray[index].getString("title")
    }

    @Before
    fun start() {
        startOnHome()
    }

    @Test
    fun typingFiltersTheResultsAndAPickSetsTheFieldAndTheParams() {
        val json = JSONObject(
            """
            {"name": "CitySearch", "title": "Your city", "controller": "CitySearchViewController",
             "screen_data": {"items": [
               {"title": "Portland", "city_id": "c-1"}, {"title": "Porto", "city_id": "c-2"}, {"title": "Austin", "city_id": "c-3"}]},
             "fields": [
               {"name": "city_search", "type": "formTextField", "title": "City", "params": "TDFieldOptionSearch|TDFieldOptionIsOptional"},
               {"name": "city_note", "type": "label", "title": "Type to search."}
             ]}
            """.trimIndent()
        )
        val parsed: Screen = com.gardafen.members.sdk.utils.ScreenParser.parseScreen(json)
        // screenData is set before the push because reloadData reads its items from it.
        val controller = CitySearchViewController().apply { screenData = parsed }
        activity.navigationController.pushViewController(controller, false)
        waitFor("the search screen") { activity.navigationController.visibleController === controller }
        idleFor(300)

        val field = controller.fields["city_search"] as FormTextFieldContainer
        field.editText!!.setText("port")
        idleFor(300)
        // The cast reaches screenItemsContainer, which the test reads on BaseViewController.
        val items = (controller as BaseViewController).screenItemsContainer
        val list = (0 until items.childCount)
            .map { items.getChildAt(it) }.filterIsInstance<AccessibleListView>().single()
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, controller.fields["city_note"]!!.visibility)
        val adapter = list.adapter
        assertEquals(2, adapter.count)
        // Row 1 is Porto because the filter keeps JSON order: Portland is row 0.
        val row = adapter.getView(1, null, list)
        assertEquals("Porto", (row.findViewById<TextView>(com.gardafen.members.sdk.R.id.row_title)).text.toString())

        // A tap puts the window in touch mode first.
        list.requestFocusFromTouch()
        // The click is expected to copy the row title into the field and put the item's city_id
        // into the request.
        row.performClick()
        idleFor(400)
        assertEquals("Porto", field.editText!!.text.toString())
        // "c-2" is the city_id of Porto, the item behind row 1.
        assertEquals("c-2", controller.buildURLRequest().params["city_id"])
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, controller.fields["city_note"]!!.visibility)
    }
}
