/*
 * Builds the single-line text input of a form field and connects its events to the host, the
 * listeners and the server check. The constructor creates the edit text and adds a clear button
 * only when the field has TDFieldOptionIconClearInput and is not locked. It then lays out the left
 * icon, the input and a status box holding the clear button, spinner, locked icon and validation
 * icons. Every text change passes through one watcher, which updates the clear button, notifies
 * the listeners and starts the async check. A locked field gets neither the input listeners nor
 * the handling for leaving the input.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils

/**
 * The default single-line text input. Typing tells [editTextActionListener] (only edits made
 * while the input has the focus) and [itemChangedListener] and (TDFieldOptionAsyncValidation) checks the value with the server after
 * a pause; leaving the input checks it at once. TDFieldOptionIconClearInput adds a button that
 * clears the text.
 */
@SuppressLint("ViewConstructor")
open class TextInputFormContainerView(
    mainAct: ActivityBase,
    protected val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller), TextInputFormContainer {

    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(mainAct)
    override val statusContainer: ViewGroup = FormContainerViewsFactory.createStatusContainer(mainAct, resources)
    override val spinner: ProgressSpinner = FormContainerViewsFactory.createSpinner(mainAct)
    /**
     * Assigned in init because its construction needs isLocked; initializers run top to bottom, so
     * isLocked is already set when the init block runs.
     */
    final override val textInputView: FormTextFieldEditText
    final override val closeButton: View?

    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    /**
     * Backed by the edit text, so replacing this listener also replaces the status reset and
     * validation that init installs for unlocked fields.
     */
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    override var isLoading: Boolean
        get() = spinner.visibility == View.VISIBLE
        set(value) {
            spinner.visibility = if (value) View.VISIBLE else View.GONE
            spinner.handleAnimation(value)
        }

    override var text: String
        get() = textInputView.text?.toString() ?: ""
        set(value) {
            textInputView.setText(value)
            // Puts the cursor after the last character: after setting a five-letter text the
            // selection is at 5, and with no text it is at 0.
            textInputView.setSelection(textInputView.text?.length ?: 0)
        }

    private val isLocked = tdField.params?.contains("TDFieldOptionLocked") == true

    init {
        textInputView = FormTextFieldContainerEditText(mainAct, controller, host, isLocked, tdField)
        closeButton = if (tdField.params?.contains("TDFieldOptionIconClearInput") == true && !isLocked) {
            createCloseButton()
        } else null

        if (!isLocked) {
            textInputView.setUpTextInputListeners()
            // The status goes back to DEFAULT before validateFieldIfNeeded, so the result of the
            // check decides the status afresh each time the input is left.
            textInputView.onDeactivatedListener = EditableTextFormContainer.DeactivationListener {
                status = FormContainer.Status.DEFAULT
                validateFieldIfNeeded()
            }
        }
        textInputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The clear button shows only for non-empty text in an enabled container, so
                // clearing the text hides it again.
                closeButton?.visibility = if (!s.isNullOrEmpty() && isEnabled) View.VISIBLE else View.GONE
                // Only the user's edits (the input has the focus) activate it, not text set in code;
                // an edit leaves the error state, as the phone field does.
                if (textInputView.hasFocus()) {
                    host.setInEditMode()
                    editTextActionListener?.onEditTextActivated()
                }
                // Runs for every change, including text set in code, unlike the focus-gated calls
                // above.
                itemChangedListener?.onItemChanged()
                handleAsyncCheck()
            }
        })

        addView(leftIcon)
        addView(textInputView)
        closeButton?.let { statusContainer.addView(it) }
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)

        // Set after the watcher is added, so the initial text also reaches itemChangedListener and
        // the async check.
        if (!tdField.text.isNullOrBlank()) {
            text = tdField.text
        }
    }

    override fun applyFieldValue(value: String?) {
        // A null value leaves the current text unchanged.
        value?.let { text = it }
    }

    override fun setContainerEnabled(enabled: Boolean) {
        // Only the enabled flags change here; the clear button's visibility is recomputed from
        // isEnabled on the next text change.
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
        closeButton?.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        // The focus flags go to the edit text, not to the container itself.
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        textInputView.isFocusableInTouchMode = focusableInTouchMode
    }

    private fun createCloseButton(): ImageView = ImageView(mainAct).apply {
        visibility = View.GONE
        setImageResource(R.drawable.ic_close)
        contentDescription = "Clear"
        val size = NumberUtils.dpToPx(24)
        layoutParams = LinearLayout.LayoutParams(size, size)
        setOnClickListener {
            // Clearing goes through the text setter, so the watcher runs, hides the button and
            // starts the async check before the focus returns to the input.
            text = ""
            textInputView.requestFocus()
        }
    }
}
