/*
 * Shows a text input for a form field that reformats what is typed as a card number and shows a
 * card-brand icon in a status area beside it. The constructor builds the edit text, then a status
 * container holding the card icon, spinner, locked icon and validation icons, and attaches a text
 * watcher unless the field has the locked option. On each edit, the watcher sends the text through
 * formatText, which picks the card type, updates the icon and writes the formatted result back
 * through the text setter. Touch, focus and deactivation events switch the status between FOCUSED
 * and DEFAULT, and they start async validation for fields with that option.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class CardTextInputFormContainerView(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field,
) : BaseFormFieldContainerView(tdField, mainAct, controller), TextInputFormContainer {
    /**
     * The getter reads straight from the edit text. The setter also fires the activation and
     * item-changed listeners, so these run on every reformatted keystroke as well as on outside
     * assignments.
     */
    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            // This goes through the helper that detaches the watcher, because a plain setText
            // would re-enter onTextChanged and loop.
            setEditTextWithoutTextWatcher(value)
            editTextActionListener?.onEditTextActivated()
            itemChangedListener?.onItemChanged()
        }

    override val closeButton: View? = null
    override val statusContainer: ViewGroup
    override val leftIcon: View? = null
    override val spinner: ProgressSpinner
    override val textInputView: FormTextFieldEditText
    private val creditCardIcon: ImageView
    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    /**
     * Loading state is not stored separately; it is the spinner's visibility.
     */
    override var isLoading: Boolean
        get() = spinner.isVisible
        set(value) {
            spinner.isVisible = value
            spinner.handleAnimation(value)
        }

    /**
     * This delegates to the edit text, so assigning here replaces the deactivation listener that
     * createEditText installs.
     */
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }


    /**
     * This is declared before the init block so the watcher exists when init attaches it. It only
     * reads text when it fires, never while it is being built.
     */
    private val textWatcher = createTextWatcher()

    init {
        statusContainer = FormContainerViewsFactory.createStatusContainer(mainAct, resources)
        spinner = FormContainerViewsFactory.createSpinner(context)
        creditCardIcon = FormContainerViewsFactory.createCreditCardIcon(context)
        textInputView = createEditText()
        // Locked fields get no watcher, so their content is never reformatted as it changes.
        if (tdField.params?.contains("TDFieldOptionLocked") != true) {
            textInputView.addTextChangedListener(textWatcher)
        }

        // The edit text is added before the status container, so it comes first in this view's
        // child order.
        addView(textInputView)

        statusContainer.addView(creditCardIcon)
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)

        // Blank initial text is skipped. Non-blank text is formatted and assigned through the
        // setter, so the listeners can fire during construction.
        tdField.text?.let {
            if (!it.isNullOrBlank()) {
                text = formatText(text = it)
            }
        }
    }

    override fun onErrorState() {
        super.onErrorState()
        // On error the card icon is hidden, which also shrinks the status box back to its normal
        // width.
        if (creditCardIcon.isVisible) {
            clearCCImage()
        }
    }

    /**
     * A null value returns at once. Only fields with the credit-card option are changed; other
     * fields ignore the value.
     */
    override fun applyFieldValue(value: String?) {
        value?.let {
            tdField?.let { tdField ->
                if (tdField.params?.contains("TDFieldOptionCreditCard") == true) {
                    val cardType = CreditCardUtil.getCardType(it)
                    setCreditCardIcon(cardType)
                    text = StringUtils.formatCreditCardNum(it, cardType)
                }
            }
        } ?: return
    }

    override fun setContainerFocusableInTouchMode(value: Boolean) {
        textInputView.isFocusableInTouchMode = value

    }

    override fun setContainerFocusable(value: Boolean) {
        textInputView.isFocusable = value
    }

    override fun setContainerEnabled(value: Boolean) {
        super.setContainerEnabled(value)
        textInputView.isEnabled = value
    }

    /**
     * For credit-card fields the display spaces are removed, so "1234 5678" is returned as
     * "12345678".
     */
    override fun basicFieldValue(): String {
        return if (tdField.params?.contains("TDFieldOptionCreditCard") == true)
            text.replace(" ", "")
        else
            text
    }

    fun setCCImage(img: Int, padding: Float) {
        // Disabled and view-only fields never show a card icon. Otherwise the status box is
        // widened to the credit-card width before the icon is shown.
        if (status == FormContainer.Status.DISABLED || status == FormContainer.Status.VIEW_ONLY) return
        (statusContainer.layoutParams as LinearLayout.LayoutParams).width =
            resources.getDimensionPixelSize(R.dimen.gardafen_text_field_credit_card_box_width)
        creditCardIcon.visibility = VISIBLE
        // The dp padding is converted to pixels, rounded, and applied to the left side only.
        creditCardIcon.setPadding(NumberUtils.dpToPx(padding).roundToInt(), 0, 0, 0)
        creditCardIcon.setImageResource(img)
    }

    fun setCreditCardIcon(cardType: CreditCardUtil.CardType) {
        // The icon is cleared first, so an unmatched card type leaves it hidden with the normal
        // box width.
        clearCCImage()
        when (cardType) {
            CreditCardUtil.CardType.VISA ->
                setCCImage(
                    CreditCardUtil.VISA_RES,
                    9.5f
                )

            CreditCardUtil.CardType.MASTERCARD ->
                setCCImage(
                    CreditCardUtil.MASTERCARD_RES,
                    11f
                )

            CreditCardUtil.CardType.AMEX ->
                setCCImage(
                    CreditCardUtil.AMEX_RES,
                    11f
                )

            CreditCardUtil.CardType.DISCOVER ->
                setCCImage(
                    CreditCardUtil.DISCOVER_RES,
                    8f
                )
            else -> {}
        }
    }

    private fun createEditText(): FormTextFieldEditText {
        // The locked option marks the field as masked. Masked fields skip the touch and focus
        // listeners and the deactivation listener below.
        val isTextFieldMasked = tdField.params?.contains("TDFieldOptionLocked") ?: false
        val editText = FormTextFieldContainerEditText(mainAct, controller, host, isTextFieldMasked, tdField)
        // The title view and this container are both marked not important for accessibility.
        host.titleView?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (!isTextFieldMasked) {
            setUpTextInputListeners(editTextView = editText)

            // Deactivation resets the status and, for async-validation fields, starts validation,
            // the same as losing focus.
            editText.onDeactivatedListener = object : EditableTextFormContainer.DeactivationListener {
                override fun onDeactivate() {
                    status = FormContainer.Status.DEFAULT
                    if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                        validateFieldIfNeeded()
                    }
                }
            }

        }
        return editText
    }

    fun clearCCImage() {
        // Hiding the icon also restores the status box to its normal width, which undoes the
        // widening in setCCImage.
        creditCardIcon.visibility = GONE
        (statusContainer.layoutParams as LinearLayout.LayoutParams).width =
            resources.getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width)
    }


    private fun setUpTextInputListeners(editTextView: EditText) {
        // Here super.onTouchEvent is this container's handler, not the edit text's, and its result
        // decides whether the touch counts as consumed.
        editTextView.setOnTouchListener { _, event ->
            // Locked and view-only fields ignore touches
            if (tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params?.contains("TDFieldOptionViewOnly") == true) {
                // For locked or view-only fields the listener returns false without changing
                // status.
                return@setOnTouchListener false
            }
            val consumed = super.onTouchEvent(event)
            // The status becomes FOCUSED only when the touch is released while focus is inside
            // this container.
            if (event.action == MotionEvent.ACTION_UP &&
                hasFocus()
            ) {
                status = FormContainer.Status.FOCUSED
            }
            consumed
        }
        // Losing focus resets the status and, for async-validation fields, starts validation.
        // Gaining focus sets FOCUSED.
        editTextView.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                status = FormContainer.Status.DEFAULT
                if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    validateFieldIfNeeded()
                }
            } else status = FormContainer.Status.FOCUSED
        }
    }

    /**
     * The watcher is detached while the text is replaced, because onTextChanged writes back
     * through the text setter, which would call setText again and recurse without end. The caret
     * is then moved to the end, since reformatting can change the length. A locked field, which
     * init gives no watcher, gets none here either.
     */
    private fun setEditTextWithoutTextWatcher(text: String) {
        textInputView.removeTextChangedListener(textWatcher)
        textInputView.setText(text)
        textInputView.setSelection(textInputView.text!!.length)
        if (tdField.params?.contains("TDFieldOptionLocked") != true) {
            textInputView.addTextChangedListener(textWatcher)
        }
    }

    private fun createTextWatcher(): TextWatcher {
        return object : TextWatcher {
            private var textBeforeChange: String = ""

            override fun onTextChanged(c: CharSequence, start: Int, before: Int, count: Int) {
                // While user interaction is disabled, changes are left unformatted and no
                // listeners fire.
                if (!ApiInstance.userInteractionEnabled)
                    return
                // Assigning text here goes through the setter, which detaches this watcher, so
                // reformatting does not trigger itself again.
                text = formatText(text = c.toString())
            }

            override fun beforeTextChanged(c: CharSequence, start: Int, count: Int, after: Int) {
                textBeforeChange = c.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        }
    }

    private fun formatText(text: String): String {
        // The card type is found from the raw text on every call, and the icon is updated as a
        // side effect before the number is formatted for that type.
        val cardType = CreditCardUtil.getCardType(text)
        setCreditCardIcon(cardType)

        return StringUtils.formatCreditCardNum(text, cardType)
    }
}
