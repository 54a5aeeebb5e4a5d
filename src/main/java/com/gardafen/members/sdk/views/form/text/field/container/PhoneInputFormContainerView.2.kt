package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.data.FieldOption

/**
 * Phone options keep the ISO code in name and the dial code in value.
 */
private fun FieldOption.getIsoCode(): String {
    return this.name
}

private fun FieldOption.getPhoneCode(): String {
    return this.value
}
