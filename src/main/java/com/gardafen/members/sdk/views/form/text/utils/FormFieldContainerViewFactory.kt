/*
 * Builds the form container view for one Field, choosing the container class from the field's
 * options and params, then setting a placeholder hint on editable containers. createContainer is
 * the entry point: initContainer tests params in a fixed priority order, with country phone
 * numbers first and a non-empty options list second, and falls back to a plain text input. A
 * country phone field becomes a composite of two synthetic child fields, a flag-only drop-down and
 * a text input, named by the two public constants and carrying lock and view-only flags derived
 * from the parent. Drop-downs get a PulseComponentStyle and a SpinnerValueProvider that maps a row
 * index to display text.
 */
package com.gardafen.members.sdk.views.form.text.utils

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.views.DefaultSpinnerValueProvider
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.SpinnerValueProvider
import com.gardafen.members.sdk.views.form.text.field.container.AutoCompleteFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.CalendarPickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.CardTextInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.PhoneInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TextInputFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TimePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.phonehelpers.GardafenCountryPhoneHelper
import com.gardafen.members.sdk.views.form.text.phonehelpers.GardafenPhoneInputFormatter

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

object FormFieldContainerViewFactory {

    @JvmField
    val PHONE_INPUT_COUNTRY_CODE_FIELD_NAME = "PHONE_INPUT_COUNTRY_CODE_FIELD"

    /**
     * Name given to the synthetic text child field built by providePhoneInputTextField.
     */
    @JvmField
    val PHONE_INPUT_TEXT_FIELD_NAME = "PHONE_INPUT_TEXT_FIELD"

    @JvmStatic
    fun getNewFieldData(value: String, placeHolder: String?): Field {
        val field = Field()
        field.name = "additionalValue"
        field.type = "formTextField"
        // takeUnless yields null for both null and "", so either falls back to the default title:
        // "" gives "Please Describe", while "Notes" stays "Notes".
        field.title = placeHolder.takeUnless { it.isNullOrEmpty() } ?: "Please Describe"
        field.text = value

        return field
    }

    fun createContainer(
        field: Field,
        mainAct: ActivityBase,
        host: FormTextFieldContainer,
        controller: BaseViewController?
    ): FormContainer {
        // The hint is set only after construction because it is written onto the built container's
        // textInputView.
        val container = initContainer(field, mainAct, host, controller)
        setUpPlaceholder(container, field)
        return container
    }

    /**
     * Only EditableTextFormContainer instances get a hint; when createPlaceholder returns null,
     * the view's existing hint is left as it is.
     */
    private fun setUpPlaceholder(container: FormContainer, field: Field) {
        // TODO: Don't do instanceof refactor to another abstract class
        if (container is EditableTextFormContainer) {
            FormFieldUtils.createPlaceholder(field)?.let {
                container.textInputView.hint = it
            }
        }
    }

    private fun initContainer(
        field: Field,
        mainAct: ActivityBase,
        host: FormTextFieldContainer,
        controller: BaseViewController?
    ) : FormContainer {
        // The first matching branch wins. A field with options and TDFieldOptionDatePicker becomes
        // a drop-down, and params holding both TDFieldOptionDatePicker and TDFieldOptionTextArea
        // give a date picker. With null params every params check is false, so only options can
        // choose.
        return when {
            // Comparing with true turns a null params list into false instead of a null check
            // failure.
            field.params?.contains("TDFieldOptionCountryPhoneNumber") == true -> {
                providePhoneInputContainer(field, mainAct, host, controller)
            }
            field.options.size > 0 -> {
                provideDropDownFormContainer(field, mainAct, host, controller)
            }
            field.params?.contains("TDFieldOptionDatePicker") == true -> {
                DatePickerFormContainerView(field, mainAct, controller)
            }
            field.params?.contains("TDFieldOptionCalendarPicker") == true -> {
                CalendarPickerFormContainerView(mainAct, host, controller, field)
            }
            field.params?.contains("TDFieldOptionTimePicker") == true -> {
                TimePickerFormContainerView(mainAct, host, controller, field)
            }
            field.params?.contains("TDFieldOptionAutocomplete") == true -> {
                AutoCompleteFormContainerView(mainAct, host, controller, field)
            }
            field.params?.contains("TDFieldOptionTextArea") == true -> {
                TextAreaFormContainerView(mainAct, controller, field, host)
            }
            field.params?.contains("TDFieldOptionCreditCard") == true -> {
                CardTextInputFormContainerView(mainAct, host, controller, field)
            }
            else -> {
                // Reached when params match none of the options above and the options list is
                // empty.
                provideTextInputFormContainer(field, mainAct, host, controller)
            }

        }
    }

    /**
     * Builds the text child and the country spinner child first, then wraps both in the composite.
     * One GardafenCountryPhoneHelper instance is shared by the spinner's flag provider and the
     * formatter.
     */
    private fun providePhoneInputContainer(field: Field, mainAct: ActivityBase, host: FormTextFieldContainer, controller: BaseViewController?): FormContainer {
        // Init phone input text field
        val phoneInputTextControl = provideTextInputFormContainer(
                providePhoneInputTextField(field),
                mainAct,
                host,
                controller
        )

        // Init phone input countryCode spinner field
        val phoneNumberHelper = GardafenCountryPhoneHelper()

        // We will need this to determine view only based on id
        val phoneInputCountryCodeTextField = providePhoneInputDropDownField(field)

        val phoneInputCountryCodeSpinnerStyle = providePhoneInputDropDownStyle()

        // The spinner is given the parent's options but a value provider that shows flags in place
        // of option text, along with the gray phone style.
        val countryPhoneOnlyDropDownFormContainer = provideDropDownFormContainer(
                field = phoneInputCountryCodeTextField,
                mainAct = mainAct,
                host = host,
                controller = controller,
                componentStyle = phoneInputCountryCodeSpinnerStyle,
                providePhoneSpinnerValueProvider(
                        field.options,
                        phoneNumberHelper
                )
        )

        // Init phone input composite container
        val phoneUtil = PhoneNumberUtil.createInstance(mainAct)
        // A new PhoneNumberUtil is created from the activity for each phone container built.
        val phoneInputFormatter = GardafenPhoneInputFormatter(phoneNumberHelper, phoneUtil)

        return PhoneInputFormContainerView(
                mainAct,
                field,
                host,
                phoneInputFormatter,
                phoneNumberHelper,
                countryPhoneOnlyDropDownFormContainer,
                phoneInputTextControl
        )
    }

    /**
     * Derives the country picker's params from the parent. A Locked or ViewOnly parent gives
     * Locked, and otherwise TDFieldOptionDisabledCountryPicker gives Locked. So the result is
     * either empty or just Locked, and ViewOnly is never passed through as itself.
     */
    private fun providePhoneInputDropDownField(phoneInputField: Field): Field {
        val flags = ArrayList<String>()

        // Manage phone input too
        // In case of parent phone input params that have been set should sync to the
        // underlying country field
        val isViewOnly = if (phoneInputField.params?.contains("TDFieldOptionLocked") == true) {
            // Always read only
            true
        } else {
            // Sync view only param to country code
            phoneInputField.params?.contains("TDFieldOptionViewOnly") == true
        }

        if (isViewOnly) {
            flags.add("TDFieldOptionLocked")
        } else {
            if (phoneInputField.params?.contains("TDFieldOptionDisabledCountryPicker") == true) {
                flags.add("TDFieldOptionLocked")
            }
        }

        // Build up a country code field that will be used to just display the flag not showing
        // text at all
        val field = Field()
        field.name = PHONE_INPUT_COUNTRY_CODE_FIELD_NAME
        field.type = "formTextField"
        // The parent's options are reused so that spinner row indices match the options list that
        // the flag provider indexes.
        field.options = phoneInputField.options
        field.params = flags

        return field
    }

    /**
     * Copies Locked and ViewOnly from the parent independently, so a parent with both gives both.
     * The field has no options and goes straight to provideTextInputFormContainer, skipping
     * initContainer and setUpPlaceholder, so this factory sets no hint on it.
     */
    private fun providePhoneInputTextField(phoneInputField: Field): Field {
        val flags = ArrayList<String>()

        // In case of parent phone input params that have been set should sync to the
        // underlying text field
        if (phoneInputField.params?.contains("TDFieldOptionLocked") == true) {
            flags.add("TDFieldOptionLocked")
        }

        if (phoneInputField.params?.contains("TDFieldOptionViewOnly") == true) {
            flags.add("TDFieldOptionViewOnly")
        }

        val field = Field()
        field.name = PHONE_INPUT_TEXT_FIELD_NAME
        field.type = "formTextField"
        field.params = flags

        return field
    }

    private fun provideTextInputFormContainer(
            field: Field,
            mainAct: ActivityBase,
            host: FormTextFieldContainer,
            controller: BaseViewController?
    ): TextInputFormContainer {
        // Also used for the phone text child, so the return type is TextInputFormContainer rather
        // than FormContainer, letting the composite receive it typed.
        return TextInputFormContainerView(
                mainAct,
                host,
                controller,
                field
        )
    }

    /**
     * Provide a drop-down form container
     */
    private fun provideDropDownFormContainer(
            field: Field,
            mainAct: ActivityBase,
            host: FormTextFieldContainer,
            controller: BaseViewController?,
            componentStyle: PulseComponentStyle = provideDefaultStyle(),
            selectedValueProvider: SpinnerValueProvider = provideSpinnerValueProvider(field.options)
    ): DropDownFormContainer {
        // The default arguments are evaluated per call from field.options. The phone path replaces
        // both the style and the provider.
        return DropDownFormContainerView(
                mainAct,
                host,
                controller,
                field,
                componentStyle,
                selectedValueProvider
        )
    }

    private fun provideDefaultStyle(): PulseComponentStyle {
        return PulseComponentStyle.createDefault()
    }

    /**
     * 0xFFF7F9F9 does not fit in Int, so Kotlin types it as Long; toInt keeps the low 32 bits as
     * the ARGB int the style fields take.
     */
    private fun providePhoneInputDropDownStyle(): PulseComponentStyle {
        // Default style with a light gray background for the country code spinner
        return provideDefaultStyle().copy(
                mainColor = 0xFFF7F9F9.toInt(),
                specialColor = 0xFFF7F9F9.toInt()
        )
    }

    /**
     * Maps option i to its text in order. Options whose texts are "Yes" and "No" give rows ["Yes",
     * "No"], and an empty list gives no rows.
     */
    private fun provideSpinnerValueProvider(options: List<FieldOption>): SpinnerValueProvider {
        val optionTexts = List(options.count()) {
            index -> options[index].text
        }

        return DefaultSpinnerValueProvider(optionTexts)
    }

    private fun providePhoneSpinnerValueProvider(
            options: List<FieldOption>,
            countryPhoneHelper: GardafenCountryPhoneHelper
    ): SpinnerValueProvider {

        return object : SpinnerValueProvider {

            /**
             * An out-of-range row, whether negative or at least options.size, returns an empty
             * string instead of throwing.
             */
            override fun provideValueFor(row: Int): String {
                // Provide flag
                val fieldOption = options.getOrNull(row) ?: return ""
                return countryPhoneHelper.provideFlag(fieldOption)
            }
        }
    }
}
