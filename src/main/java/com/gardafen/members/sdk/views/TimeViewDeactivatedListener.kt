package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer

/**
 * Ends the editing look of a time input when the user leaves it.
 */
class TimeViewDeactivatedListener(private val view: FormTextFieldContainer) :
    EditableTextFormContainer.DeactivationListener {

    override fun onDeactivate() {
        view.stopEditing()
    }
}
