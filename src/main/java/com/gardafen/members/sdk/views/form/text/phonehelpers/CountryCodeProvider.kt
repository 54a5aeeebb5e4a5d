package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption

/**
 * The dial code ("+1", "+44"...) of a country option.
 */
interface CountryCodeProvider {
    fun providePhoneCode(country: FieldOption): String
}
