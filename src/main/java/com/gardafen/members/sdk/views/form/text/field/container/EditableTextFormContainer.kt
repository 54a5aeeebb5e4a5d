package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import com.gardafen.members.sdk.views.FormTextFieldEditText

/**
 * A container whose input is an edit text.
 */
interface EditableTextFormContainer : FormContainer {

    val textInputView: FormTextFieldEditText

    /** Button that clears the input; null when the field has none. */
    val closeButton: View?

    /** Told when the user activates or edits the input. */
    var editTextActionListener: EditTextActionListener?

    /** Told when the user leaves the input (focus lost, IME action, back). */
    var onDeactivatedListener: DeactivationListener?

    fun interface EditTextActionListener {
        fun onEditTextActivated()
    }

    fun interface DeactivationListener {
        fun onDeactivate()
    }
}
