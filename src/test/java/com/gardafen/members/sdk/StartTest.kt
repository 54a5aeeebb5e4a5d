/*
 * Drives MainActivity through its first screens against BackendServer data. The tests check the
 * home screen's views, a contact form submitted into BackendStore, an error answer that leaves the
 * form in place, and the back button popping a screen. Each test starts from startOnHome.
 * openField pairs a tap with a wait for the named screen and an idle navigation controller, so no
 * assertion reads a screen mid-animation.
 */
package com.gardafen.members.sdk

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
import org.robolectric.RobolectricTestRunner
import stub.backend.BackendStore
import java.time.Duration

/**
 * The start of the app (J1) and a form screen's round trip (J2): MainActivity against the backend
 * stand-in, which sends the screens and answers the form's action.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport(clockStep = Duration.ofMillis(50)) {

    @Before
    fun start() {
        startOnHome()
    }

    @Test
    fun startShowsTheFirstScreensFields() {
        val home = visible()!!
        assertEquals("Gardafen", (home.header as TextView).text.toString())
        val intro = home.fields["home_intro"] as TextView
        assertEquals("Choose what to try.", intro.text.toString())
        // The intro text must sit directly in the screen items container, not inside a wrapper.
        assertSame(home.screenItemsContainer, intro.parent)
        val formButton = home.fields["menu_jobs_form"] as CallToActionButton
        assertEquals("Send a message", formButton.text.toString())
        // Attached means the button was added to the window's view tree, not just created.
        assertTrue(formButton.isAttachedToWindow)
    }

    @Test
    fun formRoundTripSendsTheValuesAndShowsTheNextScreen() {
        val form = openField("menu_jobs_form", "ContactForm")
        // Counted before the submit, so the check holds however many contacts earlier tests
        // stored.
        val stored = BackendStore.records("contacts").size
        (form.fields["full_name"] as FormTextFieldContainer).setTextValue("Ann Lee")
        (form.fields["email"] as FormTextFieldContainer).setTextValue("ann@example.com")

        // Tapping contact_send posts the form's values; the next screen appearing shows the answer
        // came back.
        val result = openField("contact_send", "ContactResult", from = form)

        val records = BackendStore.records("contacts")
        assertEquals(stored + 1, records.size)
        assertEquals("Ann Lee", records.last().getString("full_name"))
        assertEquals("ann@example.com", records.last().getString("email"))
        assertEquals("Thank you, Ann Lee.", (result.fields["contact_thanks"] as TextView).text.toString())
        // Home, form and result: the form stays on the stack beneath the result.
        assertEquals(3, activity.navigationController.controllers.size)
    }

    @Test
    fun theStandInsErrorIsShown() {
        val form = openField("menu_jobs_form", "ContactForm")
        (form.fields["full_name"] as FormTextFieldContainer).setTextValue("A")
        (form.fields["email"] as FormTextFieldContainer).setTextValue("a@example.com")
        // Counted after the short name is typed, so only the send can change it.
        val stored = BackendStore.records("contacts").size

        tap(form, "contact_send")
        val error = activity.findViewById<TextView>(R.id.gardafen_error_view)
        // The error shows in the activity's error view rather than on the form, so the test waits
        // for that view to become visible.
        waitFor("the error") { error.visibility == View.VISIBLE }

        assertEquals("Your name must have at least 2 characters.", error.text.toString())
        assertSame(form, visible())
        assertEquals(stored, BackendStore.records("contacts").size)
        // The send button is enabled again after the failed call.
        assertTrue((form.fields["contact_send"] as CallToActionButton).isEnabled)
    }

    @Test
    fun backPopsToThePreviousScreen() {
        val home = visible()!!
        val form = openField("menu_jobs_form", "ContactForm")
        // Opening a new screen hides the one below it instead of removing it.
        assertEquals(View.GONE, home.rootView.visibility)

        activity.onBackPressed()
        waitFor("the start screen again") {
            // Both conditions are needed: the stack must be back to one and the pop animation must
            // have ended, so the checks below see the final state.
            activity.navigationController.controllers.size == 1 && !activity.navigationController.isAnimating
        }

        assertSame(home, visible())
        assertEquals(View.VISIBLE, home.rootView.visibility)
        // The popped form's view is detached from its parent, while home is visible again.
        assertTrue(form.rootView.parent == null)
    }

    /** Taps the named field's view on the screen shown and waits for the named screen. */
    private fun openField(fieldName: String, screenName: String, from: BaseViewController = visible()!!): BaseViewController {
        tap(from, fieldName)
        waitFor(screenName) {
            // Matching on the screen name and waiting out the animation keeps the old screen from
            // being returned while the new one slides in.
            visible()?.screenData?.name == screenName && !activity.navigationController.isAnimating
        }
        return visible()!!
    }

    private fun tap(controller: BaseViewController, fieldName: String) {
        // Fails with the field name when the screen has no view for it, instead of with a bare
        // null pointer.
        val view = controller.fields[fieldName]
        assertNotNull("no view for $fieldName", view)
        view!!.performClick()
    }
}
