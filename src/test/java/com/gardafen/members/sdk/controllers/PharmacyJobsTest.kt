/*
 * Runs the templated-list and pharmacy flows end to end through the running app under Robolectric,
 * and checks what the screens show and what BackendStore records. Each test opens a screen through
 * the shared support class and acts on its views by field name. It then waits for the next screen
 * by its name and asserts on screenData fields, the views in screenItemsContainer and
 * selectedData. Every pharmacy test goes from the state screen to the search screen, then to the
 * map screen, an alert or the error view. The private helpers hold the taps, typing and drop-down
 * picks those steps need.
 */
package com.gardafen.members.sdk.controllers

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.SegmentedControlField
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStore
import java.time.Duration

/**
 * The templated list (J20), the pharmacy search (J21) and the pharmacy list and map (J22), from
 * the start of the app: MainActivity against the backend stand-in, the screens opened from the
 * start screen's buttons, the map on the Google Maps stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PharmacyJobsTest : AppTestSupport(clockStep = Duration.ofMillis(20), settleMillis = 300) {

    /**
     * Every test begins on the home screen and opens its own flow from there.
     */
    @Before
    fun start() {
        startOnHome()
    }

    // region J20 templated list

    @Test
    fun templatedListBuildsRowsPagesAndSendsThePickedRow() {
        // The data holds seven providers, three a page: rows 0 to 2 on page 1, rows 3 to 5 on page
        // 2 and row 6 alone on page 3. The cast check makes the later TemplatedListViewController
        // calls valid.
        val screen = open("jobs/templated_list", "CareTeamList")
        assertTrue(screen is TemplatedListViewController)
        // Page 1: rows 0..2 built from the data, after the intro (the end of the screen's fields).
        assertEquals(listOf("care_intro", "care_row_0", "care_row_1", "care_row_2"), screen.screenData.fields.map { it.name })
        assertEquals(listOf("Dr. Ana Ruiz", "Dr. Ben Okafor", "Dr. Chloe Martin"), rowTexts(screen, "care_row"))
        assertEquals("Page 1", text(screen, "care_page"))
        // On page 1 the previous-page control is hidden; it becomes visible once page 2 is shown.
        assertEquals(View.GONE, screen.fields["care_prev"]!!.visibility)

        click(screen, "care_next")
        assertEquals(listOf("Dr. Dev Patel", "Dr. Eva Lind", "Dr. Femi Adeyemi"), rowTexts(screen, "care_row"))
        assertEquals("Page 2", text(screen, "care_page"))
        assertEquals(View.VISIBLE, screen.fields["care_prev"]!!.visibility)
        // The new rows replace the old ones, in order, after the intro.
        val container = screen.screenItemsContainer
        // Four children are the intro plus three rows, so the page-1 row views were taken out
        // rather than kept beside the new ones.
        assertEquals(4, container.childCount)
        // Row 3 sits right after the intro at index 1 and row 5 at index 3, so the rows keep their
        // data order.
        assertEquals(screen.fields["care_row_3"], container.getChildAt(1))
        assertEquals(screen.fields["care_row_5"], container.getChildAt(3))

        // care_row_4 is the second row of page 2 (index 4 = 3 + 1), Dr. Eva Lind. Tapping it puts
        // her request data, with provider id pr-5, into selectedData.
        screen.fields["care_row_4"]!!.performClick()
        idleFor(100)
        assertEquals("pr-5", (screen.selectedData["url_request_data"] as JSONObject).getString("provider_id"))
        // Counting care_team_picks before choosing makes the expected pick number before + 1,
        // whatever earlier tests recorded.
        val before = BackendStore.records("care_team_picks").size
        screen.fields["care_choose"]!!.performClick()
        val result = waitForScreen("CareTeamPicked")
        assertEquals(
            "You picked Dr. Eva Lind (pr-5, pick ${before + 1}).",
            (result.fields["care_picked"] as TextView).text.toString()
        )
    }

    @Test
    fun pagingPastTheLastPageStaysOnIt() {
        // Two next taps from page 1 reach page 3, which holds only row 6, and the next control is
        // hidden there.
        val screen = open("jobs/templated_list", "CareTeamList")
        click(screen, "care_next")
        click(screen, "care_next")
        assertEquals("Page 3", text(screen, "care_page"))
        assertEquals(listOf("Dr. Gia Rossi"), rowTexts(screen, "care_row"))
        assertEquals(View.GONE, screen.fields["care_next"]!!.visibility)

        // A next page past the last one changes nothing and adds no rows.
        screen.templatedList().invokeSelector(selector("nextPaginationPage"), null)
        idleFor(100)
        assertEquals("Page 3", text(screen, "care_page"))
        assertEquals(listOf("care_intro", "care_row_6"), screen.screenData.fields.map { it.name })
        assertEquals(2, screen.screenItemsContainer.childCount)

        // Going back from the last page rebuilds page 2's three rows.
        click(screen, "care_prev")
        assertEquals("Page 2", text(screen, "care_page"))
        assertEquals(listOf("Dr. Dev Patel", "Dr. Eva Lind", "Dr. Femi Adeyemi"), rowTexts(screen, "care_row"))
    }

    // endregion

    // region J21 pharmacy search, J22 list and map

    @Test
    fun zipSearchShowsTheNearPharmaciesAndAListPickIsSent() {
        // Opens the search with the first state of the drop-down, then searches by zip.
        val search = openSearch(stateIndex = 0)
        searchByZip(search, "78701")
        // Six pharmacies are found, four a page: page 1 shows rows 0 to 3 and page 2 the other
        // two, while markers are drawn for all six at once.
        val map = waitForScreen("PharmacyMapTemplatedScreen") as PharmacyMapTemplatedViewController

        // The six pharmacies within 5 miles of 78701, nearest first; 4 a page.
        assertEquals(
            listOf("Congress Avenue Pharmacy", "Sixth Street Drugs", "Lamar Health Pharmacy", "East Side Family Pharmacy"),
            rowTexts(map, "pharmacy_row")
        )
        assertEquals(6, markerViews(map).size)
        assertEquals("Page 1", text(map, "pageText"))

        // The list segment: its rows show; a row picks its pharmacy.
        (map.fields["segment"] as SegmentedControlField).getChildAt(1).performClick()
        idleFor(600)
        assertEquals(View.VISIBLE, map.fields["pharmacy_row_1"]!!.visibility)
        // pharmacy_row_1 is the second pharmacy, Sixth Street Drugs, so its id ph-102 goes into
        // selectedData.
        map.fields["pharmacy_row_1"]!!.performClick()
        idleFor(100)
        assertEquals("ph-102", map.selectedData["pharmacy_id"])

        // Counting pharmacy_picks first makes the expected pick number before + 1, and the last
        // record must carry the id sent.
        val before = BackendStore.records("pharmacy_picks").size
        map.fields["submit"]!!.performClick()
        val picked = waitForScreen("PharmacyPicked")
        // The picked screen joins the name, two address lines, the city line and the phone with
        // line breaks.
        assertEquals(
            "Sixth Street Drugs\n410 E 6th St\nSuite 2\nAustin, TX 78701\n(512) 555-0102",
            (picked.fields["pharmacy_picked"] as TextView).text.toString()
        )
        assertEquals("Pharmacy ph-102 (pick ${before + 1})", (picked.fields["pharmacy_picked_id"] as TextView).text.toString())
        assertEquals("ph-102", BackendStore.records("pharmacy_picks").last().getString("pharmacy_id"))
    }

    @Test
    fun aSecondSearchShowsOnlyItsOwnPharmacies() {
        val search = openSearch(stateIndex = 0)
        searchByZip(search, "78701")
        val first = waitForScreen("PharmacyMapTemplatedScreen")
        // Going back must show the very same search controller, whose zip field is then retyped.
        activity.onBackPressed()
        waitFor("the search again") { visible() === search }

        typeInto(search, "zipCode", "97201")
        click(search, "searchButton")
        // The first map has the same screen name, so the wait also needs a different controller;
        // otherwise waitForScreen could return the old map with the 78701 rows.
        waitFor("the second map") { visible() !== first && visible()?.screenData?.name == "PharmacyMapTemplatedScreen" }
        val map = waitForScreen("PharmacyMapTemplatedScreen")
        assertEquals(
            listOf("Goose Hollow Pharmacy", "Pearl District Pharmacy", "Hawthorne Drug Store"),
            rowTexts(map, "pharmacy_row")
        )
        // The second map holds only the three markers of its own search.
        assertEquals(3, markerViews(map).size)
    }

    @Test
    fun cityAndStateSearchFindsThatCity() {
        // Option 2 of searchBy searches by city, here with the state at index 1 chosen on the
        // first screen.
        val search = openSearch(stateIndex = 1)
        chooseOption(search, "searchBy", 2)
        typeInto(search, "city", "Portland")
        click(search, "searchButton")
        val map = waitForScreen("PharmacyMapTemplatedScreen")
        assertEquals(
            listOf("Goose Hollow Pharmacy", "Pearl District Pharmacy", "Hawthorne Drug Store"),
            rowTexts(map, "pharmacy_row")
        )
    }

    @Test
    fun currentLocationSearchUsesTheDevicePlace() {
        // The location search needs the location permissions granted and location turned on before
        // Search is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.5120
            longitude = -122.6265
            time = System.currentTimeMillis()
        }
        // The same fix is the last known place of both the GPS and network providers, so either
        // provider gives this place.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here)
        val search = openSearch(stateIndex = 1)
        chooseOption(search, "searchBy", 3)
        click(search, "searchButton")
        idleFor(300)
        // A fresh fix is also delivered after the tap, for a search that waits for an update
        // rather than reading the last known place.
        shadowOf(locationManager).simulateLocation(here)
        val map = waitForScreen("PharmacyMapTemplatedScreen")
        // Rows are ordered nearest first, so Hawthorne Drug Store must lead for this place.
        assertEquals("Hawthorne Drug Store", rowTexts(map, "pharmacy_row").first())
    }

    @Test
    fun zipSearchWithNoMatchShowsNoPharmaciesFound() {
        val search = openSearch(stateIndex = 2)
        searchByZip(search, "59001")
        // Zip 59001 finds nothing: an alert titled No Pharmacies Found shows and the search screen
        // stays on top.
        waitFor("the alert") { activity.findViewById<View>(R.id.alert_view)?.visibility == View.VISIBLE }
        assertEquals("No Pharmacies Found", activity.findViewById<TextView>(R.id.gardafen_alert_title).text.toString())
        assertEquals("PharmacySearch", visible()?.screenData?.name)
    }

    @Test
    fun unknownZipShowsTheServerError() {
        val search = openSearch(stateIndex = 0)
        // The server answers zip 00000 with a message that appears in the error view, and no map
        // opens.
        searchByZip(search, "00000")
        val error = activity.findViewById<TextView>(R.id.gardafen_error_view)
        waitFor("the error") { error.visibility == View.VISIBLE }
        assertEquals("We could not find the zip code 00000.", error.text.toString())
        assertEquals("PharmacySearch", visible()?.screenData?.name)
    }

    @Test
    fun markerPickShowsThePharmacyAndSelectsItsRow() {
        val search = openSearch(stateIndex = 0)
        searchByZip(search, "78701")
        val map = waitForScreen("PharmacyMapTemplatedScreen") as PharmacyMapTemplatedViewController

        // Hyde Park Pharmacy is the sixth: its row is on page 2.
        markerViews(map).first { it.contentDescription == "ph-106" }.performClick()
        idleFor(600)
        assertEquals("Page 2", text(map, "pageText"))
        assertEquals(listOf("pharmacy_row_4", "pharmacy_row_5"), map.screenData.fields.map { it.name }.filter { it.startsWith("pharmacy_row") })
        assertEquals(R.drawable.icn_radio_on, imageOf(map, "pharmacy_row_5"))
        assertEquals(R.drawable.icn_radio_off, imageOf(map, "pharmacy_row_4"))
        assertEquals("ph-106", map.selectedData["pharmacy_id"])
        // The overlay shows the pharmacy picked.
        val overlayTexts = ArrayList<View>()
        map.rootView.findViewsWithText(overlayTexts, "Hyde Park Pharmacy", View.FIND_VIEWS_WITH_TEXT)
        assertTrue("the picked pharmacy is shown", overlayTexts.any { it.isShown })
        // The card, white, at the bottom of the screen, with its button shown.
        val button = map.fields["map_submit"]!!
        // Climbs the button's parents up to the view whose parent is the root view; that view is
        // the card.
        val card = generateSequence(button) { it.parent as? View }.first { it.parent === map.rootView } as ViewGroup
        // The card's bottom plus its translation equals the root's height, so after any slide the
        // card rests on the bottom edge.
        assertEquals(map.rootView.height.toFloat(), card.bottom + card.translationY)
        val item = card.getChildAt(0)
        // The first descendant of the card's first child with a GradientDrawable background must
        // have a white fill.
        assertEquals(Color.WHITE, ((descendants(item).first { it.background is GradientDrawable }.background as GradientDrawable).color!!.defaultColor))
        assertTrue("the card's button is shown", button.isShown && button.width > 0 && button.height > 0)

        button.performClick()
        val picked = waitForScreen("PharmacyPicked")
        // After this submit, the pick number shown equals the total count of pharmacy_picks
        // records.
        assertEquals("Pharmacy ph-106 (pick ${BackendStore.records("pharmacy_picks").size})", (picked.fields["pharmacy_picked_id"] as TextView).text.toString())
    }

    // endregion

    private fun openSearch(stateIndex: Int): BaseViewController {
        // Picks the state at stateIndex, continues, and returns the search screen after checking
        // that it is a PharmacySearchV2ViewController.
        val state = open("jobs/pharmacy", "PharmacyState")
        chooseOption(state, "state", stateIndex)
        click(state, "pharmacy_state_continue")
        val search = waitForScreen("PharmacySearch")
        assertTrue(search is PharmacySearchV2ViewController)
        return search
    }

    private fun BaseViewController.templatedList() = this as TemplatedListViewController

    /**
     * Builds a selector action whose value names the screen method to run, used here to call
     * nextPaginationPage directly.
     */
    private fun selector(name: String) = com.gardafen.members.sdk.data.Action().apply { type = "selector"; value = name }

    private fun markerViews(screen: BaseViewController): List<View> {
        val map = screen.fields["map"] as android.view.ViewGroup
        // Map children with a content description are taken as markers; the description holds the
        // pharmacy id that the marker test matches on.
        return (0 until map.childCount).map { map.getChildAt(it) }.filter { it.contentDescription != null }
    }

    private fun imageOf(screen: BaseViewController, rowName: String): Int {
        // Returns the resource id the row's first image was created from, which tells the radio-on
        // icon from the radio-off one.
        val image = descendants(screen.fields[rowName]!!).filterIsInstance<ImageView>().first()
        return shadowOf(image.drawable).createdFromResId
    }

    /** The text of the [labelIndex]th label of each templated row shown, in screen order. */
    private fun rowTexts(screen: BaseViewController, rowPrefix: String, labelIndex: Int = 0): List<String> =
        screen.screenData.fields.filter { it.name?.startsWith(rowPrefix + "_") == true }.map { row ->
            val view = screen.fields[row.name]!!
            // Only fields named prefix plus "_" count as rows. Each row must be a direct child of
            // screenItemsContainer, so a row that is in screenData but not on screen makes the
            // test fail.
            assertTrue("row ${row.name} is on the screen", view.parent === screen.screenItemsContainer)
            descendants(view).filterIsInstance<TextView>()[labelIndex].text.toString()
        }

    private fun text(screen: BaseViewController, name: String) = (screen.fields[name] as TextView).text.toString()

    /** Picks "Zip Code" under "Search by", types the zip and taps Search. */
    private fun searchByZip(search: BaseViewController, zip: String) {
        chooseOption(search, "searchBy", 1)
        typeInto(search, "zipCode", zip)
        click(search, "searchButton")
    }

    private fun typeInto(screen: BaseViewController, name: String, value: String) {
        (screen.fields[name] as FormTextFieldContainer).setTextValue(value)
        idleFor(50)
    }

    /** Picks the option at [index] of a drop-down, as the user's pick in its list tells it. */
    private fun chooseOption(screen: BaseViewController, name: String, index: Int) {
        // Sets the spinner's selection and also calls its listener directly with the same index,
        // so the screen reacts even if setSelection does not dispatch during the test; the 200 ms
        // then lets the screen update.
        val spinner = (screen.fields[name] as FormTextFieldContainer).dropDown!!
        spinner.setSelection(index)
        spinner.onItemSelectedListener!!.onItemSelected(null, null, index, index.toLong())
        idleFor(200)
    }

    private fun click(screen: BaseViewController, name: String) {
        val view = screen.fields[name]
        // Fails with the field's name when the screen has no such field.
        assertNotNull("field $name", view)
        // A text button is tapped on its label.
        val target = if (view is android.view.ViewGroup && !view.hasOnClickListeners()) view.getChildAt(0) else view
        target!!.performClick()
        idleFor(200)
    }
}
