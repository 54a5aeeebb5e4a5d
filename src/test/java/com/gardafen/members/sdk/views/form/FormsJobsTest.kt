/*
 * Exercises the text, phone, card, text area, drop-down and autocomplete fields of the FormsFields
 * screen: each test types or picks values through type() and pick(), lets the main looper run,
 * then checks the field's shown text, field value, validity and error state. openFormsScreen opens
 * the screen fresh before every test and stores it in screen, from which field() casts entries to
 * FormTextFieldContainer. The user name check answers only after the clock moves on, so tests that
 * rely on it wait with waitFor instead of asserting at once. A full save goes through
 * fillValidForm, which returns only once the server has accepted the user name.
 */
package com.gardafen.members.sdk.views.form

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.ListView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.views.CharacterCounter
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.form.text.field.container.AutoCompleteFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.BaseFormFieldContainerView
import com.gardafen.members.sdk.views.form.text.field.container.CardTextInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.PhoneInputFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFormContainerView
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
import java.time.Duration
import stub.backend.BackendStore

/**
 * The form field jobs through the FormsFields screen of the backend stand-in, shown by
 * MainActivity: text input, server validation, phone, credit card, text area, drop-down and
 * autocomplete; then the rules. Waiting moves the fake clock on too, so delayed work (the 750 ms
 * check delay) runs.
 */
@RunWith(RobolectricTestRunner::class)
class FormsJobsTest : AppTestSupport(clockStep = Duration.ofMillis(20), idleStep = Duration.ofMillis(10)) {

    /**
     * Set in openFormsScreen before each test; using it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: BaseViewController

    /** A user name nobody has: the stand-in also refuses names saved by earlier tests. */
    private val newUserName = "newuser" + System.nanoTime() % 1_000_000

    @Before
    fun openFormsScreen() {
        startOnHome()
        // Opening the screen here gives each test a form with no values or errors left from an
        // earlier test.
        screen = open("jobs/forms_fields", "FormsFields")
    }

    // region jobs

    @Test
    fun fillTheFormAndSaveIt() {
        fillValidForm()
        val before = BackendStore.records("forms_fields").size
        screen.fields["forms_send"]!!.performClick()
        val result = waitForScreen("FormsFieldsResult")
        assertEquals(
            "Saved as entry ${before + 1} for $newUserName (jane@example.com), NY.",
            (result.fields["forms_result"] as android.widget.TextView).text.toString()
        )
        // The saved record keeps raw values: the card number without spaces and the phone as a
        // JSON string, parsed below.
        val saved = BackendStore.records("forms_fields").last()
        assertEquals("12345", saved.getString("zip"))
        assertEquals("4111111111111111", saved.getString("card_number"))
        assertEquals("Austin", saved.getString("city"))
        val phone = JSONObject(saved.getString("phone"))
        assertEquals("US", phone.getString("countryName"))
        assertEquals("+1", phone.getString("countryCode"))
    }

    @Test
    fun aWrongValueIsShownAsAnErrorAndKeepsTheScreen() {
        fillValidForm()
        // Filling the whole form first makes the email the only wrong field, so the error below
        // can only come from it.
        val email = field("email")
        type(email, "jane@")
        screen.fields["forms_send"]!!.performClick()
        idleFor(300)
        assertEquals("FormsFields", visible()?.screenData?.name)
        assertTrue(email.isErrorStatus())
        assertEquals(FormContainer.Status.ERROR, email.formContainer.status)
        // The error line is the container's last child; its text names the field and the fault.
        val errorLine = email.getChildAt(email.childCount - 1) as android.widget.TextView
        assertEquals(View.VISIBLE, errorLine.visibility)
        assertEquals("Email field is invalid", errorLine.text.toString())
    }

    @Test
    fun theServerRefusesATakenUserName() {
        val username = field("username")
        type(username, "admin")
        // The refusal arrives after the check delay, so the test polls until the error shows.
        waitFor("the server's answer") { username.isErrorStatus() }
        val container = username.formContainer as BaseFormFieldContainerView
        assertEquals("The user name admin is already taken.", container.asyncValidationError)
        assertFalse(username.isValid())
        // The full message puts the field's own error before the server's reason, after a colon.
        assertEquals("User name field is invalid: The user name admin is already taken.", username.getFieldErrorMessage())

        type(username, newUserName)
        // A new name starts a new check, and a successful answer clears both the error status and
        // the stored reason.
        waitFor("the error to clear") { !username.isErrorStatus() }
        assertNull(container.asyncValidationError)
        assertTrue(username.isValid())
    }

    @Test
    fun enterAPhoneNumberFormattedAsYouType() {
        val phone = field("phone")
        val container = phone.formContainer as PhoneInputFormContainer
        assertEquals("US", container.selectedCountry?.name)
        // The field starts with the default country's code already in its text.
        assertEquals("+1", phone.text)
        type(phone, "+12015550123")
        // Typing the full number "+12015550123" is shown as "+1 201-555-0123", while the value
        // below keeps only "201-555-0123" without the code.
        assertEquals("+1 201-555-0123", phone.text)
        assertTrue(phone.isValid())
        val value = JSONObject(phone.getFieldValue()!!)
        assertEquals("US", value.getString("countryName"))
        assertEquals("201-555-0123", value.getString("phoneNumber"))
    }

    @Test
    fun enterACardNumber() {
        val card = field("card_number")
        val container = card.formContainer as CardTextInputFormContainerView
        type(card, "4111111111111111")
        // Digits are shown in groups of four for this number, while the field value keeps the
        // digits alone.
        assertEquals("4111 1111 1111 1111", card.text)
        assertEquals("4111111111111111", card.getFieldValue())
        val icon = container.statusContainer.getChildAt(0) as android.widget.ImageView
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals("the Visa placeholder", 0xFF1A1F71.toInt(), (icon.drawable as GradientDrawable).color!!.defaultColor)
        assertTrue(card.isValid())

        type(card, "378282246310005")
        // A 15-digit number starting with 37 is grouped 4-6-5 instead, and the icon's placeholder
        // changes with it.
        assertEquals("3782 822463 10005", card.text)
        assertEquals("the Amex placeholder", 0xFF2E77BC.toInt(), (icon.drawable as GradientDrawable).color!!.defaultColor)

        val exp = field("card_exp")
        type(exp, "01/20")
        // An expiry month already past is refused.
        assertFalse("a past month", exp.isValid())
        type(exp, "12/99")
        assertTrue(exp.isValid())
    }

    @Test
    fun writeInATextAreaWithACounter() {
        val about = field("about")
        val container = about.formContainer as TextAreaFormContainerView
        val counter = container.statusContainer.getChildAt(0) as CharacterCounter
        // The counter shows the length against the maximum of 200.
        assertEquals("0/200", counter.text.toString())
        type(about, "Short")
        assertEquals("5/200", counter.text.toString())
        assertFalse("under the minimum of 10", about.isValid())
        type(about, "I like long walks.\nAnd tea.")
        assertEquals("27/200", counter.text.toString())
        assertTrue(about.isValid())
        type(about, "x".repeat(250))
        // Setting 250 characters keeps only the first 200, so the counter reads 200/200.
        assertEquals("the length filter stops at the maximum", 200, about.text.length)
        assertEquals("200/200", counter.text.toString())
        assertTrue(container.textInputView.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
    }

    @Test
    fun pickFromADropDownAndTypeInAnAutocompleteField() {
        val state = field("state")
        assertEquals("", state.text)
        assertFalse("nothing picked yet", state.isValid())
        // Row 2 of this list is New York: the field shows the row's name and keeps its code "NY"
        // as the value.
        pick(state, 2)
        assertEquals("New York", state.text)
        assertEquals("NY", state.getFieldValue())
        assertEquals("New York", (state.formContainer as DropDownFormContainer).dropDown.let { (it as PulseFullWidthSpinner).text.toString() })
        assertTrue(state.isValid())

        val city = field("city")
        assertTrue(city.formContainer is AutoCompleteFormContainerView)
        assertTrue(city.editText!!.inputType and InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE != 0)
        type(city, "Austin")
        // The autocomplete field takes typed text as its value, so no suggestion has to be picked.
        assertEquals("Austin", city.getFieldValue())
        assertTrue(city.isValid())
    }

    @Test
    fun aViewOnlyPhoneKeepsItsNumberAndCountry() {
        val clinic = field("clinic_phone")
        assertEquals("+1 212-555-0100", clinic.text)
        // A view-only phone shows its number with the country, and its country chooser is
        // disabled.
        assertFalse(descendants(clinic).filterIsInstance<PulseFullWidthSpinner>().first().isEnabled)
    }

    // endregion

    // region rules

    @Test
    fun theEmailAndZipRules() {
        val email = field("email")
        // Each address lacks a part: the @ sign, the domain, the dot in the domain or the name
        // before @.
        for (bad in listOf("jane", "jane@", "jane@example", "@example.com")) {
            type(email, bad)
            assertFalse(bad, email.isValid())
        }
        // Sending with a wrong address shows the error line, which the steps below must clear.
        screen.fields["forms_send"]!!.performClick()
        idleFor(300)
        val errorLine = email.getChildAt(email.childCount - 1) as android.widget.TextView
        assertEquals(View.VISIBLE, errorLine.visibility)
        type(email, "jane.doe@example.com")
        assertTrue(email.isValid())

        val zip = field("zip")
        // Focus moves to the zip field once the email is valid, and the email's error must then be
        // gone.
        zip.editText!!.requestFocus()
        assertEquals("a valid edit clears the error", View.GONE, errorLine.visibility)
        assertEquals(FormContainer.Status.DEFAULT, email.formContainer.status)
        // A zip takes five digits or five plus four after a hyphen; four or six digits, a shorter
        // tail and letters all fail.
        for (bad in listOf("1234", "123456", "12345-67", "abcde")) {
            type(zip, bad)
            assertFalse(bad, zip.isValid())
        }
        for (good in listOf("12345", "12345-6789")) {
            type(zip, good)
            assertTrue(good, zip.isValid())
        }
    }

    @Test
    fun anOptionalFieldMayStayEmpty() {
        val middle = field("middle_name")
        // An optional field left empty is still valid, while an empty required field reports that
        // it is missing.
        assertEquals("", middle.text)
        assertTrue(middle.isValid())
        val email = field("email")
        assertFalse("a required field may not", email.isValid())
        assertEquals("Email field is missing", email.getFieldErrorMessage())
    }

    @Test
    fun theLuhnCheck() {
        val card = field("card_number")
        // Under the Luhn check, changing the last digit by one moves the sum off a multiple of
        // ten, so the number fails.
        type(card, "4111111111111112")
        assertFalse("last digit off by one", card.isValid())
        type(card, "5555555555554444")
        assertTrue(card.isValid())
        type(card, "6011111111111117")
        assertTrue(card.isValid())
        type(card, "6011111111111171")
        // Swapping two adjacent different digits also breaks the Luhn sum, so the swapped number
        // fails.
        assertFalse("two digits swapped", card.isValid())
        // CreditCardUtil is called directly with spaces in the number to show that the check works
        // on the shown, grouped form too.
        assertTrue(CreditCardUtil.isCardNumberValid("4012 8888 8888 1881"))
        assertFalse(CreditCardUtil.isCardNumberValid("4012 8888 8888 1882"))
    }

    @Test
    fun aPhoneNumberForAnotherCountry() {
        val phone = field("phone")
        // In this field's country list row 2 is France, while in the state list row 2 is New York.
        pick(phone, 2)
        val container = phone.formContainer as PhoneInputFormContainer
        assertEquals("FR", container.selectedCountry?.name)
        assertEquals("choosing a country puts its code", "+33", phone.text.trim())
        type(phone, "+33612345678")
        // The French number is grouped in pairs after the leading 6, and the value keeps it
        // without "+33".
        assertEquals("+33 6 12 34 56 78", phone.text)
        assertTrue(phone.isValid())
        val value = JSONObject(phone.getFieldValue()!!)
        assertEquals("FR", value.getString("countryName"))
        assertEquals("+33", value.getString("countryCode"))
        assertEquals("6 12 34 56 78", value.getString("phoneNumber"))

        // Seven digits after the code is too short for a French number, so the field is invalid.
        type(phone, "+336123")
        assertFalse("too short for France", phone.isValid())
    }

    // endregion

    // region helpers

    private fun fillValidForm() {
        val username = field("username")
        // The counter is raised by the listener below on each accepted check; the wait at the end
        // needs at least one.
        var accepted = 0
        username.setOnAsyncValidationListener(object : AsyncValidationListener {
            override fun onValidationStarted(value: String?) {}
            override fun onValidationSuccess(value: String?) { accepted++ }
            override fun onValidationError(error: String?) {}
            override fun onValidationFailed(error: String?) {}
        })
        // The user name goes first, so its server check runs while the other fields are being
        // filled.
        type(username, newUserName)
        type(field("email"), "jane@example.com")
        type(field("zip"), "12345")
        type(field("phone"), "+12015550123")
        type(field("card_number"), "4111111111111111")
        type(field("card_exp"), "12/99")
        type(field("about"), "I like long walks.")
        pick(field("state"), 2)
        type(field("city"), "Austin")
        // A save sent before the acceptance could be refused, so filling ends only when the server
        // has said yes.
        waitFor("the server to accept the user name") { accepted > 0 }
    }

    /**
     * The cast throws ClassCastException for a field that is not a FormTextFieldContainer or is
     * missing.
     */
    private fun field(name: String): FormTextFieldContainer = screen.fields[name] as FormTextFieldContainer

    /** Types [text] as the user would: into the field's edit text, which has the focus. */
    private fun type(field: FormTextFieldContainer, text: String) {
        // The phone field's edit text is inside its number part.
        val editText = field.editText ?: descendants(field.formContainer as View).filterIsInstance<android.widget.EditText>().first()
        // Taking the focus first mirrors the user, so any rule that reacts to focus runs as it
        // would on a real screen.
        editText.requestFocus()
        editText.setText(text)
        // Idling runs the work the edit queued on the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the field's drop-down list and taps its row [row]. */
    private fun pick(field: FormTextFieldContainer, row: Int) {
        val spinner = descendants(field).filterIsInstance<PulseFullWidthSpinner>().first()
        spinner.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The drop-down opens as a popup window, read from the application's shadow after the
        // click.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertNotNull("the drop-down list", popup)
        val list = popup.contentView as ListView
        // The row's view is built from the adapter so the click carries the same view, position
        // and id a tap would give.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        // A picked row must close the list, so a later pick starts from a closed spinner.
        assertFalse("the list closes", popup.isShowing)
    }

    // endregion
}
