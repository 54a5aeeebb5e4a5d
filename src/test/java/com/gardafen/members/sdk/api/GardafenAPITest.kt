/*
 * Calls GardafenAPI.makeApiCall directly, without the UI, against BackendServer, whose URL is put
 * into the shared GardafenSdkPreferences before each test. The result is a pair. Its first value
 * tells success, and its second holds the JSON on success or an Error on failure, which
 * URLResponse.fromResult and getResponseErrorString read. The tests follow the home screen's
 * button to the contact form and submit it, check the error texts, and check that GET sends its
 * parameters in the query string.
 */
package com.gardafen.members.sdk.api

import android.content.Context
import com.gardafen.members.sdk.GardafenSdkPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.backend.BackendServer
import stub.backend.BackendStore

@RunWith(RobolectricTestRunner::class)
class GardafenAPITest {

    private val api = GardafenAPI()

    @Before
    fun pointAtStandIn() {
        // getInstance gives the shared preferences object. SharedPreferences are attached first,
        // because without them setServerUrl has no effect, as GardafenSdkPreferencesTest checks.
        val preferences = GardafenSdkPreferences.getInstance()
        preferences.setSharedPreferences(
            RuntimeEnvironment.getApplication().getSharedPreferences("api-test", Context.MODE_PRIVATE)
        )
        // BackendServer.start returns the base URL that the relative paths below resolve against.
        preferences.setServerUrl(BackendServer.start())
    }

    @Test
    fun screenListAndFormActionRoundTrip() {
        val list = api.makeApiCall(GardafenAPI.HTTPMethod.GET, "screens", hashMapOf(), false)
        assertTrue(list.first)
        val start = URLResponse.fromResult(list.second).responseScreens.first()
        assertEquals("Home", start.name)
        // The form button is found by its action value instead of by position.
        val formButton = start.fields.first { it.action?.value == "jobs/form" }

        // A leading slash is added here, while other calls pass paths without one, such as screens
        // and forms/contact; both reach the server.
        val form = api.makeApiCall(GardafenAPI.HTTPMethod.POST, "/" + formButton.action.value, hashMapOf(), false)
        assertTrue(form.first)
        val formScreen = URLResponse.fromResult(form.second).responseScreens.single()
        // The send button is the field whose action type is url, and its value is the path the
        // values are posted to.
        val send = formScreen.fields.first { it.action?.type == "url" }

        val before = BackendStore.records("contacts").size
        val values = hashMapOf<String, Any?>("full_name" to "Ada Lovelace", "email" to "ada@example.com")
        val result = api.makeApiCall(GardafenAPI.HTTPMethod.POST, send.action.value, values, false)

        assertTrue(result.first)
        assertNull(GardafenAPI.getResponseErrorString(result))
        val response = URLResponse.fromResult(result.second)
        val screen = response.responseScreens.single()
        assertEquals("ContactResult", screen.name)
        assertEquals("Thank you, Ada Lovelace.", screen.fieldForFieldName("contact_thanks").title)
        // The message number is the count before the post plus one, so the text depends on how
        // many contacts earlier tests stored.
        assertEquals(
            "We will write to ada@example.com. Your message is number ${before + 1}.",
            screen.fieldForFieldName("contact_details").title
        )
        val stored = BackendStore.records("contacts")
        assertEquals(before + 1, stored.size)
        assertEquals("Ada Lovelace", stored.last().getString("full_name"))
        // responseJSON keeps the raw object alongside the parsed screens.
        assertTrue(response.responseJSON is JSONObject)
    }

    @Test
    fun errorAnswerGivesApiErrorWithItsText() {
        val before = BackendStore.records("contacts").size
        val values = hashMapOf<String, Any?>("full_name" to "Ada Lovelace", "email" to "not an address")
        val result = api.makeApiCall(GardafenAPI.HTTPMethod.POST, "forms/contact", values, false)

        assertFalse(result.first)
        // On failure the second value is an Error, and getResponseErrorString reads the same text
        // from the pair.
        assertTrue(result.second is Error)
        assertEquals("Please enter a valid email address.", (result.second as Error).errorString)
        assertEquals("Please enter a valid email address.", GardafenAPI.getResponseErrorString(result))
        // A rejected submission stores nothing.
        assertEquals(before, BackendStore.records("contacts").size)

        // A null full_name with no email gives the name message, not the email one.
        val missing = api.makeApiCall(GardafenAPI.HTTPMethod.POST, "forms/contact", hashMapOf("full_name" to null), false)
        assertFalse(missing.first)
        assertEquals("Please enter your name.", GardafenAPI.getResponseErrorString(missing))
    }

    @Test
    fun getSendsParamsAsQueryString() {
        // Adds a route that echoes back the method and the values the server parsed from the
        // request.
        BackendServer.route("test/echo") { request ->
            BackendServer.Response.json(JSONObject().put("method", request.method).put("values", request.values))
        }
        val result = api.makeApiCall(
            GardafenAPI.HTTPMethod.GET, "test/echo", hashMapOf("token" to "a b&c", "PayerID" to 42), false
        )
        assertTrue(result.first)
        val json = result.second as JSONObject
        assertEquals("GET", json.getString("method"))
        assertEquals("a b&c", json.getJSONObject("values").getString("token"))
        assertEquals("42", json.getJSONObject("values").getString("PayerID"))
    }
}
