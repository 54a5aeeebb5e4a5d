package com.gardafen.members.sdk

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormTextFieldContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import stub.backend.BackendStore
import java.time.Duration

/**
 * The start of the app (J1) and a form screen's round trip (J2): MainActivity against the backend
 * stand-in, which sends the screens and answers the form's action.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val preferences = GardafenSdkPreferences.getInstance()
        preferences.setSharedPreferences(app.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE))
        preferences.setServerUrl(BackendServer.start())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the start screen") { shown()?.screenData?.name == "Home" }
    }

    @Test
    fun startShowsTheFirstScreensFields() {
        val home = shown()!!
        assertEquals("Gardafen", (home.header as TextView).text.toString())
        val intro = home.fields["home_intro"] as TextView
        assertEquals("Choose what to try.", intro.text.toString())
        assertSame(home.screenItemsContainer, intro.parent)
        val formButton = home.fields["menu_jobs_form"] as CallToActionButton
        assertEquals("Send a message", formButton.text.toString())
        assertTrue(formButton.isAttachedToWindow)
    }

    @Test
    fun formRoundTripSendsTheValuesAndShowsTheNextScreen() {
        val form = open("menu_jobs_form", "ContactForm")
        val stored = BackendStore.records("contacts").size
        (form.fields["full_name"] as FormTextFieldContainer).setTextValue("Ann Lee")
        (form.fields["email"] as FormTextFieldContainer).setTextValue("ann@example.com")

        val result = open("contact_send", "ContactResult", from = form)

        val records = BackendStore.records("contacts")
        assertEquals(stored + 1, records.size)
        assertEquals("Ann Lee", records.last().getString("full_name"))
        assertEquals("ann@example.com", records.last().getString("email"))
        assertEquals("Thank you, Ann Lee.", (result.fields["contact_thanks"] as TextView).text.toString())
        assertEquals(3, activity.navigationController.controllers.size)
    }

    @Test
    fun theStandInsErrorIsShown() {
        val form = open("menu_jobs_form", "ContactForm")
        (form.fields["full_name"] as FormTextFieldContainer).setTextValue("A")
        (form.fields["email"] as FormTextFieldContainer).setTextValue("a@example.com")
        val stored = BackendStore.records("contacts").size

        tap(form, "contact_send")
        val error = activity.findViewById<TextView>(R.id.gardafen_error_view)
        waitFor("the error") { error.visibility == View.VISIBLE }

        assertEquals("Your name must have at least 2 characters.", error.text.toString())
        assertSame(form, shown())
        assertEquals(stored, BackendStore.records("contacts").size)
        assertTrue((form.fields["contact_send"] as CallToActionButton).isEnabled)
    }

    @Test
    fun backPopsToThePreviousScreen() {
        val home = shown()!!
        val form = open("menu_jobs_form", "ContactForm")
        assertEquals(View.GONE, home.rootView.visibility)

        activity.onBackPressed()
        waitFor("the start screen again") {
            activity.navigationController.controllers.size == 1 && !activity.navigationController.isAnimating
        }

        assertSame(home, shown())
        assertEquals(View.VISIBLE, home.rootView.visibility)
        assertTrue(form.rootView.parent == null)
    }

    private fun shown(): BaseViewController? = activity.navigationController.visibleController

    /** Taps the named field's view on the screen shown and waits for the named screen. */
    private fun open(fieldName: String, screenName: String, from: BaseViewController = shown()!!): BaseViewController {
        tap(from, fieldName)
        waitFor(screenName) {
            shown()?.screenData?.name == screenName && !activity.navigationController.isAnimating
        }
        return shown()!!
    }

    private fun tap(controller: BaseViewController, fieldName: String) {
        val view = controller.fields[fieldName]
        assertNotNull("no view for $fieldName", view)
        view!!.performClick()
    }

    /** Runs the main looper (and time) until the condition holds; the backend answers on its own threads. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
