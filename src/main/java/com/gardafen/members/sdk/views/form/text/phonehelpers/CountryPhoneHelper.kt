package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption

/**
 * Dial code and flag of a country option.
 */
interface CountryPhoneHelper : CountryCodeProvider {
    fun provideFlag(country: FieldOption): String
}
