package com.gardafen.members.sdk.views.form.text.utils

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer

// Currently a no-op.
internal fun FormContainer.setUpAutomationHelpers(field: Field) {
}
