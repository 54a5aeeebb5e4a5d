/*
 * Shows a country-code dropdown and a phone-number text input side by side as one form field, and
 * turns them into a JSON field value and back. The init block builds the row, wires the listeners,
 * applies the selected country and then fills in any preset field text. Applying a country gives
 * it to the formatter and puts that country's phone code in the text input, which replaces
 * whatever was typed. The fieldValue getter strips that code from the text and writes country
 * name, code and number to JSON. The setter parses JSON, selects the country by name and writes
 * code plus number. The status setter passes each status on to the text input and enables or
 * disables the dropdown.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.updateLayoutParams
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status
import com.gardafen.members.sdk.views.form.text.phonehelpers.CountryPhoneHelper
import com.gardafen.members.sdk.views.form.text.phonehelpers.PhoneInputFormatter
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

/**
 * The class has no (Context, AttributeSet) constructor, so it can only be built in code with its
 * collaborators passed in, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
internal class PhoneInputFormContainerView(
        context: Context,
        private val tdField: Field,
        private val host: FormTextFieldContainer,
        private val phoneInputFormatter: PhoneInputFormatter,
        private val countryPhoneHelper: CountryPhoneHelper,
        private val countryCodeDropDown: DropDownFormContainer,
        private val phoneNumberTextInput: TextInputFormContainer
) : LinearLayout(context), PhoneInputFormContainer {

    override val leftIcon: View? = null
    override val statusContainer: ViewGroup? = null

    /**
     * The initial value skips the setter, so the text input does not get this status here;
     * setUpCountryDropDown reads it during init to enable or disable the dropdown.
     */
    override var status: FormContainer.Status = setUpStatus()
        set(value) {
            // View-only and locked fields override the requested status
            field = when {
                // View-only is checked first, so a field carrying both params ends up VIEW_ONLY
                // rather than DISABLED.
                tdField.params?.contains("TDFieldOptionViewOnly") == true -> Status.VIEW_ONLY
                tdField.params?.contains("TDFieldOptionLocked") == true -> Status.DISABLED
                else -> value
            }
            // Uses the resolved status, so a locked field keeps its dropdown disabled even when
            // DEFAULT was requested.
            setDropDownEnabled()

            when (field) {
                Status.DEFAULT -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = Status.DEFAULT
                    setDefaultStateForHost()
                }
                // WARNING and ERROR leave the host's form status untouched, while DEFAULT,
                // FOCUSED, VIEW_ONLY and DISABLED reset it to Default.
                Status.WARNING -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = Status.WARNING
                }
                Status.ERROR -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = Status.ERROR
                }
                Status.FOCUSED -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = Status.FOCUSED
                    setDefaultStateForHost()
                }
                Status.VIEW_ONLY -> {
                    phoneNumberTextInput.setContainerEnabled(false)
                    phoneNumberTextInput.status = Status.VIEW_ONLY
                    setDefaultStateForHost()
                }
                Status.DISABLED -> {
                    phoneNumberTextInput.setContainerEnabled(false)
                    phoneNumberTextInput.status = Status.DISABLED
                    setDefaultStateForHost()
                }
                else ->  {}
            }
        }

    override var asyncValidationListener: AsyncValidationListener? = null

    /**
     * Null when the spinner reports no selection (position -1) or a position outside the options
     * list.
     */
    override val selectedCountry: FieldOption?
        get() = tdField.options.getOrNull(selectedCountryIndex)

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener?
        get() = countryCodeDropDown.itemChangedListener
        set(value) {
            countryCodeDropDown.itemChangedListener = value
        }

    override var text: String
        set(value) { phoneNumberTextInput.text = value }
        get() = phoneNumberTextInput.text

    /**
     * True from the start for fields carrying the optional param.
     */
    override var bypassIsValid: Boolean = tdField.params?.contains("TDFieldOptionIsOptional") == true

    /**
     * Throws ClassCastException if the dropdown's view is not a PulseFullWidthSpinner.
     */
    private val selectedCountryIndex: Int
        get() = (countryCodeDropDown.dropDown as PulseFullWidthSpinner).selectedItemPosition

    private val countries: List<FieldOption>
        get() = tdField.options

    /**
     * The position processSelectedCountry last applied, so a selection callback for the country
     * already shown (after init or applyFieldValue) leaves the number alone.
     */
    private var previousSelectedIndex: Int = -1

    /**
     * A callback for the position already applied is ignored, so re-reporting the shown country
     * does not wipe the typed number.
     */
    private val countrySelectionListener = DropDownSelectedListener {
        if (wasCountrySelectionChanged()) {
            processSelectedCountry()
        }
    }

    /**
     * Children are added before their layout params are updated, because updateLayoutParams needs
     * the params that addView assigns. processSelectedCountry runs before addFieldText, so preset
     * field text replaces the phone-code prefill.
     */
    init {
        setUpContainer()
        addComponentsToContainer()
        addSpaceBetweenComponents()
        setUpCountryDropDown()
        setUpPhoneNumberInput()
        processSelectedCountry()
        addFieldText()
    }

    override var fieldValue: String?
        get() = generateFieldValue()
        set(value) = applyFieldValue(value)

    /**
     * Passes the setting on to both children, and the same holds for the two setters below.
     */
    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        countryCodeDropDown.setContainerFocusableInTouchMode(focusableInTouchMode)
        phoneNumberTextInput.setContainerFocusableInTouchMode(focusableInTouchMode)
    }

    override fun setContainerFocusable(focusable: Boolean) {
        countryCodeDropDown.setContainerFocusable(focusable)
        phoneNumberTextInput.setContainerFocusable(focusable)
    }

    override fun setContainerEnabled(enabled: Boolean) {
        countryCodeDropDown.setContainerEnabled(enabled)
        phoneNumberTextInput.setContainerEnabled(enabled)
        // The setter still turns this into VIEW_ONLY or DISABLED for view-only or locked fields,
        // and sets the dropdown again from that status and the country-picker param.
        status = if (enabled) Status.DEFAULT else Status.DISABLED
    }

    /**
     * Returns null when the string is not JSON, or when the name or number key is missing, JSON
     * null, or fails getString. For example, {"countryName":"X","phoneNumber":"123"} gives ("X",
     * "123"). The countryCode key is not read.
     */
    private fun parseFieldValue(fieldValue: String): Pair<String, String>? {
        val json = runCatching {
            JSONObject(fieldValue)
        }.getOrNull() ?: return null
        val countryName = if (json.has(COUNTRY_NAME_KEY) && !json.isNull(COUNTRY_NAME_KEY)) {
            try {
                json.getString(COUNTRY_NAME_KEY)
            } catch (e: Exception) {
                Logger.TDLogE(json, e.message)
                null
            }
        } else {
            null
        } ?: return null
        val phoneNumber = if (json.has(PHONE_NUMBER_KEY) && !json.isNull(PHONE_NUMBER_KEY)) {
            try {
                json.getString(PHONE_NUMBER_KEY)
            } catch (e: Exception) {
                Logger.TDLogE(json, e.message)
                null
            }
        } else {
            null
        } ?: return null
        return Pair(countryName, phoneNumber)
    }

    /**
     * Kotlin's replaceFirst with a String is a literal match. If the code is "+1" and the text is
     * "+1 555 0100", the number is "555 0100". Returns null when no country is selected or only
     * the code remains.
     */
    private fun generateFieldValue(): String? {
        val country = selectedCountry ?: return null

        val code = countryPhoneHelper.providePhoneCode(country)
        val number = text.replaceFirst(code, "").trim()

        if (number.isEmpty())
            return null

        val json = JSONObject()
        json.put(COUNTRY_NAME_KEY, country.name)
        json.put(COUNTRY_CODE_KEY, country.value)
        json.put(PHONE_NUMBER_KEY, number)

        return json.toString()
    }

    /**
     * Null or unparsable values and unknown country names leave the view unchanged.
     * processSelectedCountry runs right after selecting, so previousSelectedIndex already matches
     * when the selection callback arrives. The last line then overwrites the prefilled code with
     * code plus number.
     */
    private fun applyFieldValue(value: String?) {
        if (value == null)
            return

        val (countryName, phoneNumber) = parseFieldValue(value) ?: return

        val countryIndex = findCountryIndexFor(countryName) ?: return
        val country = tdField.options.getOrNull(countryIndex) ?: return

        val phoneCode = countryPhoneHelper.providePhoneCode(country)

        countryCodeDropDown.setDropdownSelection(countryIndex)
        processSelectedCountry()

        text = phoneCode + phoneNumber
    }

    /**
     * Matches names ignoring case, takes the first match and maps indexOfFirst's -1 to null.
     */
    private fun findCountryIndexFor(country: String): Int? = tdField.options.indexOfFirst { it.name.equals(country, ignoreCase = true) }.takeIf { it != -1 }

    //region Setup UI
    private fun addFieldText() { if (!tdField.text.isNullOrEmpty()) phoneNumberTextInput.textInputView.setText(tdField.text) }
    /**
     * Enabled only when the status is neither VIEW_ONLY nor DISABLED and the field lacks the
     * disabled-country-picker param.
     */
    private fun setDropDownEnabled() { countryCodeDropDown.setContainerEnabled(
            status != Status.VIEW_ONLY && status != Status.DISABLED &&
            !(tdField.params?.contains("TDFieldOptionDisabledCountryPicker") == true)
    ) }

    private fun setUpStatus(): Status {
        return when {
            tdField.params?.contains("TDFieldOptionViewOnly") == true -> Status.VIEW_ONLY
            tdField.params?.contains("TDFieldOptionLocked") == true -> Status.DISABLED
            else -> Status.DEFAULT
        }
    }

    private fun setUpPhoneNumberInput() {
        phoneNumberTextInput.textInputView.inputType = InputType.TYPE_CLASS_PHONE
        // The formatter is added as a TextWatcher and formats edits for the country last passed to
        // notifyPhoneTextFormatter.
        phoneNumberTextInput.textInputView.addTextChangedListener(phoneInputFormatter)

        phoneNumberTextInput.editTextActionListener = object : EditableTextFormContainer.EditTextActionListener {
            override fun onEditTextActivated() {
                // Starting to edit clears any host-level status.
                setDefaultStateForHost()
            }
        }
    }

    private fun setUpCountrySelectionListener() {
        countryCodeDropDown.setDropDownSelectedListener(countrySelectionListener)
    }

    private fun setUpCountrySpinnerEventListener() {
        countryCodeDropDown.setSpinnerEventListener(object : PulseFullWidthSpinner.OnSpinnerEventsListener {
            override fun onSpinnerOpened() {
                // Opening the spinner resets only the text input's status; this container's own
                // status is left as it was.
                phoneNumberTextInput.status = Status.DEFAULT
            }

            override fun onSpinnerClosed() { }
        })
    }

    /**
     * The index is recorded before anything else so wasCountrySelectionChanged compares against
     * it. The formatter gets the new country before the code is written, so the prefill is
     * formatted for that country.
     */
    private fun processSelectedCountry() {
        previousSelectedIndex = selectedCountryIndex
        selectedCountry?.run {
            notifyPhoneTextFormatter(this)
            setPhoneInputInitText(this)
        }
    }

    private fun notifyPhoneTextFormatter(selectedCountry: FieldOption) {
        phoneInputFormatter.selectedCountry = selectedCountry
    }

    private fun setPhoneInputInitText(selectedCountry: FieldOption) {
        phoneNumberTextInput.text = countryPhoneHelper.providePhoneCode(selectedCountry)
    }

    private fun setUpCountryDropDown() {
        makeDropDownShort()
        setDropDownEnabled()
        setUpCountrySelectionListener()
        setUpCountrySpinnerEventListener()
    }

    /**
     * Fixes the dropdown at 70dp wide so the text input gets the rest of the row.
     */
    private fun makeDropDownShort() {
        (countryCodeDropDown as View).updateLayoutParams { width = NumberUtils.dpToPx(70) }
    }

    /**
     * Puts 8dp between the dropdown and the text input.
     */
    private fun addSpaceBetweenComponents() {
        (countryCodeDropDown as View).updateLayoutParams<ViewGroup.MarginLayoutParams> { marginEnd = NumberUtils.dpToPx(8) }
    }

    private fun addComponentsToContainer() {
        addView(countryCodeDropDown as View)
        addView(phoneNumberTextInput as View)
    }

    private fun setUpContainer() {
        // Gives the row a fixed resource id, full parent width and wrapped height.
        id = R.id.gardafen_form_text_field_content_container
        orientation = HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setDefaultStateForHost() {
        host.formStatus = FormTextFieldContainer.FormStatus.Default
    }
    //endregion

    private fun wasCountrySelectionChanged(): Boolean {
        return selectedCountryIndex != previousSelectedIndex
    }

    /**
     * All three keys are written by generateFieldValue, and only the name and number keys are read
     * back by parseFieldValue.
     */
    private companion object {
        // Keys of the JSON field value
        private const val COUNTRY_NAME_KEY = "countryName"
        private const val COUNTRY_CODE_KEY = "countryCode"
        private const val PHONE_NUMBER_KEY = "phoneNumber"
    }
}

/**
 * Returns the option's name, the same property used for the countryName key and for the name
 * lookup in findCountryIndexFor.
 */
private fun FieldOption.getIsoCode(): String {
    return this.name
}

/**
 * Returns the option's value, the same property written under the countryCode key.
 */
private fun FieldOption.getPhoneCode(): String {
    return this.value
}
