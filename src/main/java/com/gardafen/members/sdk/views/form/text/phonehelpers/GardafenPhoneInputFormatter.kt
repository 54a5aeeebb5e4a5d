/*
 * Formats a phone number as the user types it, for whichever country option is set in
 * selectedCountry. Setting that country rebuilds an AsYouTypeFormatter from the dial code given by
 * phoneCodeProvider and looks up a maximum digit count from the option's name. Formatting runs
 * only while a country, a formatter and a finite length are all present. On each text change the
 * input is forced to start with the dial code, stripped to digits and cut to the length limit. It
 * is then prefixed with "+", fed through the formatter and written back over the whole Editable.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import android.text.Editable

import androidx.annotation.VisibleForTesting

import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.extensions.obtainMaxPhoneNumberLength
import com.gardafen.members.sdk.utils.extensions.numbersOnly

import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

internal class GardafenPhoneInputFormatter(
    private val phoneCodeProvider: CountryCodeProvider,
    private val phoneNumberUtil: PhoneNumberUtil
) : PhoneInputFormatter {

    /**
     * The setter keeps phoneFormatter and phoneLength in step with the country, so all three
     * change together.
     */
    override var selectedCountry: FieldOption? = null
        set(value) {
            field = value
            invalidateSelectedCountry(value)
        }

    private var phoneFormatter: AsYouTypeFormatter? = null
    /**
     * Int.MAX_VALUE means no known limit, and canFormattingBePerformed treats it as a reason not
     * to format at all.
     */
    private var phoneLength = Int.MAX_VALUE

    private var isSelfChange = false

    private fun invalidateSelectedCountry(newCountry: FieldOption?) {
        val phoneCode = newCountry?.let(phoneCodeProvider::providePhoneCode)

        phoneFormatter = if (phoneCode != null) {
            phoneNumberUtil.getAsYouTypeFormatter(phoneCode)
        } else null

        // With no country the lookup gets an empty name; a null result falls back to
        // Int.MAX_VALUE, which switches formatting off.
        phoneLength = phoneNumberUtil.obtainMaxPhoneNumberLength(newCountry?.name ?: "") ?: Int.MAX_VALUE
    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null || isSelfChange || !canFormattingBePerformed()) return
        // replace() on the Editable fires afterTextChanged again, so the flag makes that nested
        // call return at once instead of recursing.
        isSelfChange = true
        formatText(s)
        isSelfChange = false
    }

    @VisibleForTesting
    internal fun canFormattingBePerformed(): Boolean {
        return selectedCountry != null && phoneFormatter != null && phoneLength != Int.MAX_VALUE
    }

    @VisibleForTesting
    internal fun formatText(inputText: Editable) {
        val unformattedNormalizedPhone = prepareInputForFormatting(inputText.toString())
        val formattedPhoneNumber = formatPhoneNumber(unformattedNormalizedPhone)
        inputText.replace(0, inputText.length, formattedPhoneNumber)
    }

    @VisibleForTesting
    internal fun prepareInputForFormatting(inputText: String): String {
        val keptCountryCodeText = keepCountryCode(inputText)
        val onlyNumbers = keptCountryCodeText.numbersOnly()
        // The dial code's digits count toward the limit: with phoneLength 11, the digits
        // "1555123456789" are cut to "15551234567".
        val numbersInRange = onlyNumbers.substring(
            0,
            onlyNumbers.length.coerceAtMost(phoneLength)
        )
        // plus is cropped by numbersOnly and as you type formatter doesn't allow it, so we have to add it.
        return "+$numbersInRange"
    }

    @VisibleForTesting
    internal fun keepCountryCode(inputText: String): String {
        val currentSelection = selectedCountry ?: return inputText
        val phoneCode = phoneCodeProvider.providePhoneCode(currentSelection)
        // Example with dial code "+1": "+1555" is kept, while "555" or "" becomes just "+1", so
        // any typed digits without the prefix are dropped.
        return if (inputText.startsWith(phoneCode)) inputText else phoneCode
    }

    @VisibleForTesting
    internal fun formatPhoneNumber(unformattedNormalizedPhone: String): String {
        val formatter = phoneFormatter ?: return unformattedNormalizedPhone
        // The formatter keeps the digits fed in earlier calls; clearing it stops the previous
        // number being prepended to this one.
        formatter.clear()
        var formatted = ""

        // Feed the digits one by one; the result after the last digit is the formatted number.
        for (char in unformattedNormalizedPhone) {
            // The leading "+" is fed as well, so the formatter sees an international number; an
            // empty input would return "".
            formatted = formatter.inputDigit(char)
        }
        return formatted
    }
}
