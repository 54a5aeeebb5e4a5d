package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption
import java.util.Locale

/**
 * Emojis (Unicode) flag country codes are made of two regional indicator symbols.
 * In ASCII, A-Z are U+0041 to U+005A, but in Emojis they are U+1F1E6 to U+1F1FF.
 *
 * So to convert a Unicode ascii char into an Emoji char, we uppercase the input, substract 0x41 from both A-Z,
 * and add 0x1F1E6 to both instead.
 */
fun String.toFlagEmoji(): String {
    // Only a two-character code can become a flag; any other length comes back unchanged.
    if (length != 2) {
        return this
    }
    val localeCaps = uppercase(Locale.ROOT)
    val firstLetter = Character.codePointAt(localeCaps, 0) - 'A'.code + 0x1F1E6
    val secondLetter = Character.codePointAt(localeCaps, 1) - 'A'.code + 0x1F1E6
    // If either character is not a letter, the input is returned as given, not uppercased.
    return if (localeCaps[0].isLetter() && localeCaps[1].isLetter()) {
        String(Character.toChars(firstLetter)) + String(
            Character.toChars(secondLetter)
        )
    } else {
        this
    }
}

/**
 * Country options of a phone field hold the ISO code ("US") in name and the dial code ("+1") in
 * value.
 */
class GardafenCountryPhoneHelper : CountryPhoneHelper {

    override fun providePhoneCode(country: FieldOption): String {
        val code = (country.value ?: "").trim()
        return if (code.startsWith("+")) code else "+$code"
    }

    override fun provideFlag(country: FieldOption): String = (country.name ?: "").toFlagEmoji()
}
