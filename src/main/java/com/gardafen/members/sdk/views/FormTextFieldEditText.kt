package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer

/**
 * The edit text of the form fields. It tells [onDeactivatedListener] when the user leaves it:
 * focus lost, an IME action (done, next...) or the back key that closes the keyboard.
 */
open class FormTextFieldEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    var onDeactivatedListener: EditableTextFormContainer.DeactivationListener? = null

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (!focused) {
            onDeactivatedListener?.onDeactivate()
        }
    }

    override fun onEditorAction(actionCode: Int) {
        super.onEditorAction(actionCode)
        if (actionCode != EditorInfo.IME_ACTION_NONE && actionCode != EditorInfo.IME_ACTION_UNSPECIFIED) {
            onDeactivatedListener?.onDeactivate()
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            onDeactivatedListener?.onDeactivate()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
