package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.data.FieldOption

/**
 * A phone number input with a country picker. The options of the field are the countries.
 */
interface PhoneInputFormContainer : FormContainer {

    val selectedCountry: FieldOption?
}
