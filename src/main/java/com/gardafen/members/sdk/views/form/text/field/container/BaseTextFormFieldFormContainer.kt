package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.widget.EditText
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field

/**
 * Base of the containers whose input is an edit text: the edit text drives the FOCUSED and
 * DEFAULT status, and leaving it checks the value with the server when the field asks for it.
 */
@SuppressLint("ViewConstructor")
abstract class BaseTextFormFieldFormContainer(
    tdField: Field,
    mainAct: ActivityBase,
    controller: BaseViewController?
) : BaseFormFieldContainerView(tdField, mainAct, controller) {

    /**
     * Focus gained or a tap on the focused input gives FOCUSED; focus lost gives DEFAULT and the
     * server check. Locked and view-only fields are left alone.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun EditText.setUpTextInputListeners() {
        if (isInputLocked()) return
        setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP && view.hasFocus()) {
                status = FormContainer.Status.FOCUSED
            }
            false
        }
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                status = FormContainer.Status.FOCUSED
            } else {
                status = FormContainer.Status.DEFAULT
                validateFieldIfNeeded()
            }
        }
    }

    private fun isInputLocked() = tdField.params?.contains("TDFieldOptionLocked") == true ||
            tdField.params?.contains("TDFieldOptionViewOnly") == true
}
