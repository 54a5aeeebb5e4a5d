/*
 * Checks ScreenParser.parseScreen, ScreenStore lookups and Field.copy against one screen JSON. The
 * sample covers each section the parser reads: top-level fields, a container whose fieldLayouts
 * hold nested fields, footer and hidden fields, conditionals and dialogs. The first test follows
 * the back-references (field to screen, to its sibling list, option to field, field to
 * conditional) and the lookups fields.all, findFieldBy and fieldForFieldName. The other two tests
 * expect every store lookup and every copy to share no mutable state with the original.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.ScreenStore
import com.gardafen.members.sdk.data.dialogByName
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextAlign
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test parses the shared JSON string itself, so changes made in one test never reach another.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenParserTest {

    /**
     * params appear both as a pipe-separated string and as a JSON array, sizes both as a plain
     * number and as a typed object, and padding both as an object and as an array, so each form is
     * parsed.
     */
    private val screenJson = """
        {
          "name": "ContactScreen",
          "title": "Contact us",
          "barColor": "#FF3E267F",
          "controller": "PermissionsViewController",
          "params": "TDScreenOptionHideProgressBar",
          "data": { "required": ["location"], "modal_screen": "PhotoModal" },
          "action": { "type": "url", "value": "/contact", "data": { "source": "app" },
                      "preNavigation": "TDActionNavGetGeolocation|TDActionNavCloseModalScreen" },
          "fields": [
            { "name": "email", "type": "formTextField", "title": "Email *",
              "params": ["TDFieldOptionEmail", "TDFieldOptionIsOptional"],
              "data": { "max_length": 40 },
              "padding": { "left": 16, "top": 8, "right": 16, "bottom": 0 },
              "links": [ { "url": "http://bold", "string": "Email" } ] },
            { "name": "address", "type": "container",
              "layout": { "cornerRadius": 8, "borderThickness": 1, "borderColor": "#FF00FF00",
                          "width": 120, "height": { "type": "percent", "value": 50 }, "textAlign": "center" },
              "fieldLayouts": [
                { "innerPadding": [1, 2, 3, 4],
                  "containerFields": [
                    { "name": "street", "type": "formTextField", "text": "Main st" },
                    { "name": "city", "type": "formTextField", "options": [
                        { "name": "AUS", "value": "austin", "text": "Austin", "selected": true },
                        { "name": "DAL", "value": "dallas", "text": "Dallas" } ] }
                  ] },
                { "containerFields": [ { "name": "zip", "type": "formTextField", "params": "TDFieldOptionZipCode" } ] }
              ] }
          ],
          "footerFields": [
            { "name": "submit", "type": "callToActionButton", "title": "Send",
              "action": { "type": "url", "value": "/contact/submit", "postNavigation": ["TDActionNavPushViewController"] } }
          ],
          "hiddenFields": [ { "name": "member_id", "text": "42" } ],
          "conditionals": [ { "name": "searchBy", "value": "zip",
                              "fields": [ { "name": "state", "type": "formTextField" } ] } ],
          "dialogs": [ { "name": "edit_photo", "duration": 250, "transition": "fade",
                         "fields": [ { "name": "remove", "type": "text", "action": { "type": "dialog", "value": "dismiss" } } ] } ]
        }
    """.trimIndent()

    @Test
    fun parsesScreenWithContainerAndFooter() {
        val screen = ScreenParser.parseScreen(JSONObject(screenJson))

        assertEquals("ContactScreen", screen.name)
        assertEquals("Contact us", screen.title)
        assertEquals("#FF3E267F", screen.barColor)
        assertEquals("PermissionsViewController", screen.controller)
        // A string with no pipe becomes a one-element list.
        assertEquals(listOf("TDScreenOptionHideProgressBar"), screen.params)
        assertEquals("PhotoModal", Misc.screenDataObject(screen, "modal_screen"))
        // Screen data values are kept as JSON: "required" comes back as a JSONArray.
        assertEquals(1, (Misc.screenDataObject(screen, "required") as JSONArray).length())
        assertEquals("/contact", screen.action.value)
        assertEquals("app", screen.action.data.getString("source"))
        // The pipe-separated string is split into a list in its written order.
        assertEquals(listOf("TDActionNavGetGeolocation", "TDActionNavCloseModalScreen"), screen.action.preNavigation)

        // Top-level fields keep their order; nested fields stay inside the container.
        assertEquals(listOf("email", "address"), screen.fields.map { it.name })
        val email = screen.fields[0]
        assertEquals("formTextField", email.type)
        // The array form gives the same list as the string form.
        assertEquals(listOf("TDFieldOptionEmail", "TDFieldOptionIsOptional"), email.params)
        assertEquals(40, email.maxLength)
        assertEquals(16f, email.padding.left)
        assertEquals(8f, email.padding.top)
        assertEquals("http://bold", email.links[0].url)
        assertEquals("Email", email.links[0].string)
        assertSame(screen, email.screen)
        // A top-level field's fields is the screen's own list, the same object.
        assertSame(screen.fields, email.fields)
        assertFalse(email.isFooter)

        val container = screen.fields[1]
        val layout = container.layout!!
        assertEquals(8f, layout.cornerRadius)
        // "#FF00FF00" is read as ARGB and becomes the Int 0xFF00FF00.
        assertEquals(0xFF00FF00.toInt(), layout.borderColor)
        // A plain number width is read as DP; the height object names its type, percent.
        assertEquals(SizeType.DP, layout.width!!.type)
        assertEquals(120f, layout.width!!.value)
        assertEquals(SizeType.PERCENT, layout.height!!.type)
        assertEquals(TextAlign.CENTER, layout.textAlign)
        assertEquals(2, container.fieldLayouts.size)
        val firstColumn = container.fieldLayouts[0]
        assertEquals(listOf("street", "city"), firstColumn.containerFields!!.map { it.name })
        // The fourth value of innerPadding, 4, lands in bottom.
        assertEquals(4f, firstColumn.innerPadding!!.bottom)
        assertEquals(listOf("zip"), container.fieldLayouts[1].containerFields!!.map { it.name })
        val city = firstColumn.containerFields!![1]
        assertSame(screen, city.screen)
        // A nested field's fields is its own column's list, not the screen's.
        assertSame(firstColumn.containerFields, city.fields)
        assertEquals(listOf("austin", "dallas"), city.options.map { it.value })
        assertTrue(city.options[0].selected)
        assertSame(city, city.options[1].field)

        // Nested fields are found through the container.
        assertEquals(
            listOf("email", "address", "street", "city", "zip"),
            screen.fields.all().map { it.name },
        )
        assertSame(city, screen.fieldForFieldName("city"))
        // With true the search does not reach zip inside the container; with false it does.
        assertNull(screen.fields.findFieldBy(true) { it.name == "zip" })
        assertEquals("zip", screen.fields.findFieldBy(false) { it.name == "zip" }?.name)

        // Footer and hidden fields.
        assertEquals(listOf("submit"), screen.footerFields.map { it.name })
        val submit = screen.footerFields[0]
        assertTrue(submit.isFooter)
        assertEquals("/contact/submit", submit.action.value)
        assertEquals(listOf("TDActionNavPushViewController"), submit.action.postNavigation)
        // A top-level field's screenFooter is the screen's footer list itself.
        assertSame(screen.footerFields, email.screenFooter)
        // Hidden fields are found by name too.
        assertEquals("42", screen.fieldForFieldName("member_id")?.text)

        // Conditional fields and dialogs.
        val conditional = screen.conditionals.single()
        assertEquals("searchBy", conditional.name)
        assertEquals("zip", conditional.value)
        assertSame(conditional, conditional.fields.single().conditional)
        val dialog = dialogByName(screen, "edit_photo")!!
        // The JSON number 250 becomes a Long duration.
        assertEquals(250L, dialog.duration)
        assertEquals("dismiss", dialog.fields.single().action.value)
        assertNull(dialogByName(screen, "other"))
    }

    @Test
    fun storeGivesAFreshScreenForEachLookup() {
        val store = ScreenStore()
        // addScreens takes a JSON array of screen objects.
        store.addScreens(JSONArray().put(JSONObject(screenJson)))

        val first = store.getScreenByName("ContactScreen")
        val second = store.getScreenByName("ContactScreen")
        assertNotNull(first)
        // Each lookup returns a different Screen instance.
        assertNotSame(first, second)
        first!!.fields[0].title = "changed"
        // A change to one lookup's field leaves the other's title as parsed.
        assertEquals("Email *", second!!.fields[0].title)
        // An unknown name gives null.
        assertNull(store.getScreenByName("Missing"))
    }

    @Test
    fun copiedFieldSharesNoNestedState() {
        val screen = ScreenParser.parseScreen(JSONObject(screenJson))
        val container = screen.fields[1]

        // The copy is deep: nested fields and the params list are new objects.
        val copy = container.copy()
        copy.fieldLayouts[0].containerFields!![0].text = "Other st"
        copy.params.add("TDFieldOptionHidden")

        assertEquals("Main st", container.fieldLayouts[0].containerFields!![0].text)
        assertFalse(container.params.contains("TDFieldOptionHidden"))
        // The copy still points at the original Screen; only the lists and fields are new.
        assertSame(screen, copy.fieldLayouts[1].containerFields!![0].screen)
    }
}
