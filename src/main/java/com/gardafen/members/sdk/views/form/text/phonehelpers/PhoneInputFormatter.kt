package com.gardafen.members.sdk.views.form.text.phonehelpers

import android.text.TextWatcher
import com.gardafen.members.sdk.data.FieldOption

/**
 * Formats a phone number as it is typed, for the [selectedCountry].
 */
interface PhoneInputFormatter : TextWatcher {

    var selectedCountry: FieldOption?

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
