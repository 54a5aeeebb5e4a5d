/*
 * Checks a FormTextFieldContainer's text against the option strings listed in its field's params
 * and builds a readable error message when a check fails. isValid is the entry point and combines
 * the per-option checks into one Boolean. getErrorExplanation calls isValid first and returns null
 * when it passes; otherwise the first option that applies chooses the message.
 * getDateRangeValidation works out both the verdict and the message in one pass, and two thin
 * wrappers each read one half of that Pair.
 */
@file:JvmName("FormTextFieldContainerUtil")

package com.gardafen.members.sdk.views.form.text.utils

import android.text.TextUtils
import android.util.Patterns

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.utils.datePattern
import com.gardafen.members.sdk.utils.maxLength
import com.gardafen.members.sdk.utils.minLength
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.numberLength
import com.gardafen.members.sdk.utils.extensions.isPhoneNumberValid
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.validateRegex
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.BaseFormFieldContainerView
import com.gardafen.members.sdk.views.form.text.field.container.PhoneInputFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFormContainer

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.regex.Pattern

import org.joda.time.Days
import org.joda.time.IllegalFieldValueException
import org.joda.time.LocalDate
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

/**
 * Returns false only when the container is a BaseFormFieldContainerView whose asyncValidationError
 * is non-null; any other container type, or a null error, counts as valid.
 */
private fun FormTextFieldContainer.getAsyncValidationStatus(): Boolean {
    (formContainer as? BaseFormFieldContainerView)?.asyncValidationError?.let {
        return false
    }
    return true
}

private fun FormTextFieldContainer.isValidZipCode(): Boolean {
    // Accepts five digits or ZIP+4, so "12345" and "12345-6789" match but "1234-56789" does not;
    // the dollar signs are escaped so Kotlin does not read them as string templates.
    return Pattern.compile("^\\d{5}\$|^\\d{5}-\\d{4}\$").matcher(text).matches()
}

private fun FormTextFieldContainer.isValidEmail(): Boolean {

    return if (TextUtils.isEmpty(text)) {
        false
    } else {
        Patterns.EMAIL_ADDRESS.matcher(text).matches()
    }

}

private fun FormTextFieldContainer.isValidMonth(): Boolean {
    // Only two-digit months match, so "1" and "13" fail while "01" passes.
    return Pattern.compile("^(01|02|03|04|05|06|07|08|09|10|11|12)\$").matcher(text).matches()

}

private fun FormTextFieldContainer.isValidCountryPhoneNumber(): Boolean {
    // With the bypass flag set and no field value, the field passes without parsing; otherwise a
    // non-null value must parse as a number for the selected country.
    val editTextContainerValid = bypassIsValid && fieldValue == null
    val phoneNumberStringValid =
        (fieldValue != null && phoneNumberIsValid(text))

    return editTextContainerValid || phoneNumberStringValid
}

private fun FormTextFieldContainer.isValidCreditCardExpDate(): Boolean {
    // Requires exactly MM/YY with a month of 01 to 12, so the substrings below are always two
    // digits.
    val result = text.matches(Regex("(?:0[1-9]|1[0-2])/[0-9]{2}"))
    if (!result) {
        return false
    }
    val monthSelected =
        text.substring(0, 2).toIntOrNull() ?: return false
    val yearSelected = text.substring(3, 5).toIntOrNull() ?: return false
    val currentDate = LocalDate.now()
    val yearString = currentDate.year.toString()
    // Reduces the current year to its last two digits so it can be compared with the YY part.
    val lastTwoDigits =
        yearString.takeLast(2).toInt()
    val currentMonth: Int = currentDate.monthOfYear

    // Example with current two-digit year 25 and month 6: "06/25" passes, "05/25" fails, "01/26"
    // passes and "12/24" fails.
    return if (yearSelected == lastTwoDigits) {
        monthSelected >= currentMonth
    } else {
        yearSelected > lastTwoDigits && monthSelected <= 12
    }
}

/**
 * Checks if valid 4 digit year between 2000 to 2999
 * @return is valid formatted year
 */
private fun FormTextFieldContainer.isValidYear(): Boolean {
    return Pattern.compile("^2[0-9]{3}\$").matcher(text).matches()
}

private fun FormTextFieldContainer.isValidDOB(): Boolean {
    // The international option puts the day before the month; both patterns allow the separators
    // -, space, / and . and only accept years from 1900 to 2099.
    val internationalFormat =
        field?.params?.contains("TDFieldOptionInternationalFormat") == true
    val pattern = if (internationalFormat) {
        "^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d\$"
    } else {
        "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d\$"
    }
    return Pattern.compile(pattern).matcher(text).matches()
}

/**
 * When the field is invalid, options are tried in this order: regex, async, date-of-birth year,
 * date range, then phone. The first one that applies supplies the message, and null means no
 * option had a message to give.
 */
fun FormTextFieldContainer.getErrorExplanation(): String? {
    if (isValid())
        return null

    // regex validation
    if (field?.params?.contains("TDFieldOptionRegexValidation") == true)
        // The second element of the validateRegex pair is the message for a failed match.
        return field!!.validateRegex(text).second
    if (field?.params?.contains("TDFieldOptionAsyncValidation") == true) {
        return (formContainer as? BaseFormFieldContainerView)?.asyncValidationError
    }
    // Runs only when the value has exactly two slashes, and takes the year from after the last
    // one. For example, "03/14/" yields "Year is missing" and "03/14/19" yields "Year must have 4
    // digits". A four-digit year falls through to the later options.
    if (field?.params?.contains("TDFieldOptionDateOfBirth") == true && Misc.countStringMatches(
            fieldValue,
            "/"
        ) == 2
    ) {
        val year = fieldValue?.let { it.substring(it.lastIndexOf("/") + 1) }
        if (year.isNullOrEmpty())
            return ApiInstance.activityHelper.getLocalizedString("Year is missing")
        else if (year.trim().length != 4)
            return ApiInstance.activityHelper.getLocalizedString("Year must have 4 digits")
    }

    if (field?.params?.contains("TDFieldOptionDateRangeValidation") == true) {
        return getDateRangeValidationMessage()
    }

    if (field?.params?.contains("TDFieldOptionPhoneNumber") == true) {
        return getPhoneNumberErrorExplanation()
    }

    return null
}

private fun FormTextFieldContainer.isCharacterCounterValid(): Boolean {
    // Missing limits default to 0 and Integer.MAX_VALUE, so a field with neither limit accepts any
    // length.
    val minLength = field?.minLength ?: 0
    val maxLength = field?.maxLength ?: Integer.MAX_VALUE

    return text.length in minLength..maxLength
}

private fun FormTextFieldContainer.getPhoneNumberErrorExplanation(): String {
    val useInternationalFormat =
        field?.params?.contains("TDFieldOptionPhoneInternationalFormat") == true
    // The sample format in the message follows the international-format option and is passed as
    // the %s argument.
    val expectedFormat = if (useInternationalFormat) "00 00 00 00" else "(000) 000-0000"

    return StringUtils.localizedOrDefault(
        "Expected format %s.",
        expectedFormat
    )
}

/**
 * Returns whether the date is valid, plus an optional message from the field's configuration; a
 * null message means none was configured for that case.
 */
private fun FormTextFieldContainer.getDateRangeValidation(): Pair<Boolean, String?> {
    // The rules sit in date_range_validation inside field_data; if that object is missing, only
    // whether the text parses decides the result.
    val dateRangeValidationResult = field!!.data["field_data"]
    val dateRangeValidation =
        (dateRangeValidationResult as? JSONObject)?.optJSONObject("date_range_validation")

    var dobDateTime: LocalDate
    var startOfTodayDateTime: LocalDate
    var years: Int

    try {
        val pattern = field!!.datePattern
        val formatter = DateTimeFormat.forPattern(pattern)
        // Parses the text with the field's own datePattern, and any exception makes the date
        // invalid.
        dobDateTime = formatter.parseDateTime(text).toLocalDate()
        startOfTodayDateTime = LocalDate.now()
        years = Years.yearsBetween(dobDateTime, startOfTodayDateTime).years
    } catch (e: Exception) {
        // When a day-of-month is rejected, Joda reports that month's length as the upper bound, so
        // 28 to 30 catches cases like day 31 in a 30-day month and returns the configured
        // invalid_date_error.
        if (dateRangeValidation != null &&
            dateRangeValidation.has("invalid_date_error") &&
            e is IllegalFieldValueException &&
            e.upperBound.toInt() in 28..30
        ) {
            return Pair(false, dateRangeValidation.optString("invalid_date_error"))
        } else {
            return Pair(false, null)
        }
    }

    // Age counts whole years at 365 days each. Someone aged 17 years and 11 months gives 6205
    // days, so a lower limit of 6570 returns lower_error.
    val days = years * 365

    when {
        dateRangeValidation?.has("lower") == true &&
            days < dateRangeValidation.optInt("lower") ->
            return Pair(false, dateRangeValidation.optString("lower_error"))

        // The upper limit is exclusive, so days equal to upper already fail.
        dateRangeValidation?.has("upper") == true &&
            days >= dateRangeValidation.optInt("upper") ->
            return Pair(false, dateRangeValidation.optString("upper_error"))

        // A future date gives zero or negative years, so a positive lower limit rejects it first;
        // this branch is reached only when no limit has fired.
        dateRangeValidation != null &&
            field?.params?.contains("TDFieldOptionPastDate") == true &&
            Days.daysBetween(dobDateTime, startOfTodayDateTime).isLessThan(Days.ZERO) -> {
            return if (dateRangeValidation.has("future_date_error")) {
                Pair(false, dateRangeValidation.optString("future_date_error"))
            } else {
                Pair(false, null)
            }
        }
    }

    return Pair(true, null)
}


/**
 * Locked, view-only or disabled fields always pass, and so does empty text when bypass is set.
 * Otherwise each option's check is ANDed into the result.
 */
fun FormTextFieldContainer.isValid(): Boolean {
    if (field?.params?.contains("TDFieldOptionLocked") == true ||
        field?.params?.contains("TDFieldOptionViewOnly") == true ||
        !isEnabled
    )
        return true

    if (bypassIsValid && text.equals(""))
        return true

    var result = true

    // card number validation
    if (field?.params?.contains("TDFieldOptionCreditCard") == true)
        // The card check assigns the result directly because it is the first check to run.
        result = CreditCardUtil.isCardNumberValid(text)

    if (field?.params?.contains("TDFieldOptionYear") == true)
        result = result && isValidYear()

    if (field?.params?.contains("TDFieldOptionMonth") == true)
        result = result && isValidMonth()


    if (field?.params?.contains("TDFieldOptionEmail") == true)
        result = result && isValidEmail()

    if (field?.params?.contains("TDFieldOptionZipCode") == true)
        result = result && isValidZipCode()

    if (field?.params?.contains("TDFieldOptionDateOfBirth") == true)
        result = result && isValidDOB()

    if (field?.params?.contains("TDFieldOptionPhoneNumber") == true)
        // Assigns instead of ANDing, so the phone result replaces anything earlier options
        // decided; the text-area check below does the same.
        result = isValidPhoneNumber()

    if (field?.params?.contains("TDFieldOptionTextArea") == true)
        result = isValidTextArea()

    if (field?.params?.contains("TDFieldOptionCreditCardExpDate") == true)
        result = result && isValidCreditCardExpDate()

    if (field?.params?.contains("TDFieldOptionAsyncValidation") == true)
        result = result && getAsyncValidationStatus()

    // regex validation
    if (field?.params?.contains("TDFieldOptionRegexValidation") == true)
        result = result && field!!.validateRegex(text).first

    if (field?.params?.contains("TDFieldOptionDateRangeValidation") == true)
        result = result && isDateRangeValid()

    if (field?.params?.contains("TDFieldOptionShowCharacterCounter") == true)
        result = result && isCharacterCounterValid()

    if (field?.params?.contains("TDFieldOptionCountryPhoneNumber") == true)
        result = result && isValidCountryPhoneNumber()

    // Any text that reaches this line must be non-empty, even if every option passed.
    result = if (text.isNotEmpty()) result else false
    return result
}

private fun FormTextFieldContainer.isDateRangeValid(): Boolean {
    return getDateRangeValidation().first
}

private fun FormTextFieldContainer.getDateRangeValidationMessage(): String? {
    return getDateRangeValidation().second
}

private fun FormTextFieldContainer.isValidTextArea(): Boolean {
    // A container that is not a TextAreaFormContainer fails. With no maxLen set, only the minimum
    // length applies.
    val container = (formContainer as? TextAreaFormContainer) ?: return false
    val minLen = container.minLen ?: 0
    val maxLen = container.maxLen

    val userInputLength = text.length

    return if (maxLen != null) {
        (userInputLength in minLen..maxLen)
    } else {
        userInputLength >= minLen
    }
}

private fun FormTextFieldContainer.isValidPhoneNumber(): Boolean {
    // Uses phonePattern from field_data when it is present and non-empty; otherwise it falls back
    // to the "(212) 555-0134" style, whose area code cannot start with 0.
    val data = field!!.data["field_data"]
    var phonePattern = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}\$"
    if (data is JSONObject) {
        phonePattern = data.optString("phonePattern")
        if (phonePattern.isEmpty()) {
            phonePattern = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}\$"
        }
    }
    Logger.TDLogI(this, "Phone pattern$phonePattern")

    return Pattern.compile(phonePattern).matcher(text).matches()
}

/**
 * Parses the text with libphonenumber, using the selected country's name as the region code. A
 * missing container, a missing country or any parse exception returns false.
 */
private fun FormTextFieldContainer.phoneNumberIsValid(phoneNumberText: String): Boolean {
    val result: Boolean

    try {
        val phoneFormContainer = formContainer as? PhoneInputFormContainer ?: return false
        val regionTwoCharacterIsoCode = phoneFormContainer.selectedCountry?.name ?: return false

        // Creates a fresh PhoneNumberUtil from the view's context on every call.
        val phoneNumberUtil = PhoneNumberUtil.createInstance(context)
        val phoneNumber = phoneNumberUtil.parse(phoneNumberText, regionTwoCharacterIsoCode)
        val nationalNumberLength = phoneNumber.numberLength

        result = phoneNumberUtil.isPhoneNumberValid(nationalNumberLength, regionTwoCharacterIsoCode)
    } catch (e: Exception) {
        return false
    }

    return result
}
