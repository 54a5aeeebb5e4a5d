package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A multi-line text input with optional length limits (field_data min_length / max_length).
 */
interface TextAreaFormContainer : EditableTextFormContainer {

    val minLen: Int?

    val maxLen: Int?
}
