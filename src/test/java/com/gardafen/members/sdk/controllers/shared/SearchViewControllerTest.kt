package com.gardafen.members.sdk.controllers.shared

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.MainActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer

/**
 * Search-as-you-type (J23): a screen whose controller is a SearchViewController, shown by
 * MainActivity. The controller here is the kind of subclass the base is written for: it gives
 * the rows (the screen data's "items" whose title holds the text typed) and their texts.
 */
@RunWith(RobolectricTestRunner::class)
class SearchViewControllerTest {

    /** Filters the screen's items by the text typed. */
    class CitySearchViewController : SearchViewController() {
        companion object {
            const val NAME = "CitySearchViewController"
        }

        override fun reloadData(searchingText: String) {
            super.reloadData(searchingText)
            filteredArray.clear()
            val items = Misc.screenDataObject(screenData, "items") as JSONArray
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                if (item.getString("title").contains(searchingText, ignoreCase = true)) filteredArray.add(item)
            }
            searchResultsAdapter.notifyDataSetChanged()
        }

        override fun getTextForIndex(index: Int): String = filteredArray[index].getString("title")
    }

    private lateinit var activity: MainActivity

    @Before
    fun startOnHome() {
        val app = RuntimeEnvironment.getApplication()
        val preferences = GardafenSdkPreferences.getInstance()
        preferences.setSharedPreferences(app.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE))
        preferences.setServerUrl(BackendServer.start())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the start screen") { activity.navigationController.visibleController?.screenData?.name == "Home" }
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
        val controller = CitySearchViewController().apply { screenData = parsed }
        activity.navigationController.pushViewController(controller, false)
        waitFor("the search screen") { activity.navigationController.visibleController === controller }
        idleFor(300)

        val field = controller.fields["city_search"] as FormTextFieldContainer
        field.editText!!.setText("port")
        idleFor(300)
        val items = (controller as BaseViewController).screenItemsContainer
        val list = (0 until items.childCount)
            .map { items.getChildAt(it) }.filterIsInstance<AccessibleListView>().single()
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, controller.fields["city_note"]!!.visibility)
        val adapter = list.adapter
        assertEquals(2, adapter.count)
        val row = adapter.getView(1, null, list)
        assertEquals("Porto", (row.findViewById<TextView>(com.gardafen.members.sdk.R.id.row_title)).text.toString())

        // A tap puts the window in touch mode first.
        list.requestFocusFromTouch()
        row.performClick()
        idleFor(400)
        assertEquals("Porto", field.editText!!.text.toString())
        assertEquals("c-2", controller.buildURLRequest().params["city_id"])
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, controller.fields["city_note"]!!.visibility)
    }

    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }
}
