package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.ui.NumberUtils

/**
 * Base of the inputs whose value is picked in a dialog (a calendar date, a time): an edit text the
 * user can't type in, with an icon. A tap on it (or the picker owner's key handling) tells
 * [editTextActionListener], which opens the picker; the picker then sets [text].
 */
@SuppressLint("ViewConstructor")
abstract class PickerTextFormContainerView(
    mainAct: ActivityBase,
    protected val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field,
    @DrawableRes iconRes: Int
) : BaseFormFieldContainerView(tdField, mainAct, controller), EditableTextFormContainer {

    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(mainAct).apply {
        setImageResource(iconRes)
        visibility = View.VISIBLE
        (layoutParams as LinearLayout.LayoutParams).marginStart = NumberUtils.dpToPx(12)
    }

    override val statusContainer: ViewGroup = FormContainerViewsFactory.createStatusContainer(mainAct, resources)

    override val textInputView: FormTextFieldEditText = FormTextFieldEditText(mainAct).apply {
        // Shown and focusable for keyboard users, never typed in.
        inputType = InputType.TYPE_NULL
        keyListener = null
        isCursorVisible = false
        isFocusableInTouchMode = false
        isLongClickable = false
        background = null
        gravity = Gravity.CENTER_VERTICAL
        setPadding(NumberUtils.dpToPx(12), 0, 0, 0)
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
    }

    override val closeButton: View? = null

    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    override var text: String
        get() = textInputView.text?.toString() ?: ""
        set(value) {
            if (value == text) return
            textInputView.setText(value)
            itemChangedListener?.onItemChanged()
        }

    private val isInputLocked = tdField.params?.contains("TDFieldOptionLocked") == true ||
            tdField.params?.contains("TDFieldOptionViewOnly") == true

    /** Builds the views; subclasses call it at the end of their own init. */
    protected fun setUpViews(extraStatusViews: List<View> = emptyList()) {
        textInputView.setOnClickListener {
            if (isEnabled && !isInputLocked) {
                status = FormContainer.Status.FOCUSED
                editTextActionListener?.onEditTextActivated()
            }
        }
        addView(leftIcon)
        addView(textInputView)
        extraStatusViews.forEach { statusContainer.addView(it) }
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)
    }

    override fun applyFieldValue(value: String?) {
        text = value ?: ""
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        // The input never takes focus on touch: a tap opens the picker instead.
    }
}
