package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.InputType
import android.view.View
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer

/**
 * A text input (TDFieldOptionAutocomplete) whose keyboard offers completions and whose value may
 * be filled in by the system's autofill, named by the field's name.
 */
@SuppressLint("ViewConstructor")
class AutoCompleteFormContainerView(
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : TextInputFormContainerView(mainAct, host, controller, tdField) {

    init {
        if (tdField.params?.contains("TDFieldOptionLocked") != true) {
            textInputView.inputType = textInputView.inputType or
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        }
        tdField.name?.takeIf { it.isNotBlank() }?.let {
            textInputView.setAutofillHints(it)
            textInputView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        }
    }
}
