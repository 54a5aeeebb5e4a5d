package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.utils.AsyncValidationListener

/**
 * The input part of a FormTextFieldContainer. Implementers are views that the host adds below
 * its title; the host reads and writes the value and the visual status through this interface.
 */
interface FormContainer {

    /** Visual state of the container: background, border and icons follow it. */
    var status: Status

    /** Right-hand box holding the locked, warning and error icons; null when there is none. */
    val statusContainer: ViewGroup?

    /** Optional icon on the left of the input. */
    val leftIcon: View?

    /** The text as shown to the user. */
    var text: String

    /** The value sent to the backend; null when there is none. */
    var fieldValue: String?

    /** True when the field may stay empty (TDFieldOptionIsOptional). */
    var bypassIsValid: Boolean

    var itemChangedListener: DropDownFormContainer.ItemChangedListener?

    var asyncValidationListener: AsyncValidationListener?

    fun setContainerEnabled(enabled: Boolean)

    fun setContainerFocusable(focusable: Boolean)

    fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean)

    enum class Status {
        DEFAULT,
        FOCUSED,
        ERROR,
        WARNING,
        VIEW_ONLY,
        DISABLED
    }
}
