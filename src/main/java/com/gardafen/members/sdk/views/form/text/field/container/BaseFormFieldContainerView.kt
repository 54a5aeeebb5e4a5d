package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.utils.PulseStateListDrawable
import com.gardafen.members.sdk.utils.extensions.augmentWithPulseBackgroundStates
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.AsyncValidator
import com.gardafen.ui.NumberUtils

/**
 * Base of the form containers: a horizontal box with the state background, the locked icon, the
 * warning and error icons and the field's server validation (TDFieldOptionAsyncValidation).
 *
 * Subclasses build their views in their own init and then call, in this order,
 * [addValidationIconsToContainer], [checkAndSetViewOnlyState] and [makeInitialAsyncValidation].
 */
@SuppressLint("ViewConstructor")
abstract class BaseFormFieldContainerView(
    protected val tdField: Field,
    protected val mainAct: ActivityBase,
    protected val controller: BaseViewController?
) : LinearLayout(mainAct), FormContainer {

    /** Shown for locked (DISABLED) and view-only fields. */
    val lockedIcon: ImageView = createStatusIcon(R.drawable.gardafen_form_locked_icon)

    private val errorIcon: ImageView = createStatusIcon(R.drawable.gardafen_form_error_icon)
    private val warningIcon: ImageView = createStatusIcon(R.drawable.gardafen_form_warning_icon)

    /** The status the background shows; null while the view is being built. */
    private var backgroundStatus: FormContainer.Status? = null

    private val asyncValidator = AsyncValidator(
        tdField,
        controller,
        onPreValidation = { _, value -> onAsyncValidationStarted(value) },
        onFailedToValidate = { _, error -> onAsyncValidationFailed(error) },
        onValidationSuccess = { _, value -> onAsyncValidationSuccess(value) },
        onValidationError = { _, error -> onAsyncValidationError(error) }
    )

    /** The error text of the last server validation; null when the value was accepted. */
    val asyncValidationError: String?
        get() = asyncValidator.asyncValidationError

    override var asyncValidationListener: AsyncValidationListener? = null

    override var bypassIsValid: Boolean = tdField.params?.contains("TDFieldOptionIsOptional") == true

    /**
     * View-only fields always show VIEW_ONLY and locked fields DISABLED, whatever is asked.
     */
    override var status: FormContainer.Status = FormContainer.Status.DEFAULT
        set(value) {
            field = when {
                tdField.params?.contains("TDFieldOptionViewOnly") == true -> FormContainer.Status.VIEW_ONLY
                tdField.params?.contains("TDFieldOptionLocked") == true -> FormContainer.Status.DISABLED
                else -> value
            }
            applyStatus(field)
        }

    override var fieldValue: String?
        get() = basicFieldValue()
        set(value) = applyFieldValue(value)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = NumberUtils.dpToPx(48)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        background = PulseStateListDrawable(PulseComponentStyle.createDefault())
        backgroundStatus = FormContainer.Status.DEFAULT
    }

    /** The value sent for the field; the shown text unless a subclass says otherwise. */
    open fun basicFieldValue(): String? = text

    /** Shows [value], a value in the form [basicFieldValue] gives. */
    abstract fun applyFieldValue(value: String?)

    fun addValidationIconsToContainer(container: ViewGroup) {
        container.addView(warningIcon)
        container.addView(errorIcon)
    }

    /** View-only fields start as VIEW_ONLY, locked ones as DISABLED. */
    fun checkAndSetViewOnlyState() {
        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            status = FormContainer.Status.VIEW_ONLY
        } else if (tdField.params?.contains("TDFieldOptionLocked") == true) {
            status = FormContainer.Status.DISABLED
        }
    }

    /**
     * A field that starts with a value gets it checked by the server once the view is built.
     */
    fun makeInitialAsyncValidation() {
        if (!hasAsyncValidation()) return
        mainAct.handler.post {
            val value = fieldValue
            if (!value.isNullOrEmpty()) asyncValidator.validateFieldIfNeeded(value)
        }
    }

    /** Checks the current value with the server, unless that value was already checked. */
    fun validateFieldIfNeeded() {
        if (!hasAsyncValidation()) return
        asyncValidator.validateFieldIfNeeded(fieldValue)
    }

    /** Checks the current value with the server after a pause in typing. */
    fun handleAsyncCheck() {
        asyncValidator.handleAsyncCheck(fieldValue)
    }

    override fun setContainerEnabled(enabled: Boolean) {
        isEnabled = enabled
        status = if (enabled) {
            if (status == FormContainer.Status.DISABLED) FormContainer.Status.DEFAULT else status
        } else {
            FormContainer.Status.DISABLED
        }
    }

    override fun setContainerFocusable(focusable: Boolean) {
        isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        isFocusableInTouchMode = focusableInTouchMode
    }

    /** Runs when the status becomes ERROR. */
    open fun onErrorState() {}

    /**
     * Runs when the status becomes DISABLED: only the locked icon stays in the status box.
     */
    open fun onDisabledState() {
        statusContainer?.let { box ->
            for (i in 0 until box.childCount) {
                val child = box.getChildAt(i)
                if (child !== lockedIcon) child.visibility = View.GONE
            }
        }
        lockedIcon.visibility = View.VISIBLE
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace)
        val current = backgroundStatus ?: return state
        return state.augmentWithPulseBackgroundStates(current)
    }

    private fun applyStatus(value: FormContainer.Status) {
        backgroundStatus = value
        refreshDrawableState()
        errorIcon.visibility = if (value == FormContainer.Status.ERROR) View.VISIBLE else View.GONE
        warningIcon.visibility = if (value == FormContainer.Status.WARNING) View.VISIBLE else View.GONE
        lockedIcon.visibility = if (value == FormContainer.Status.DISABLED ||
            value == FormContainer.Status.VIEW_ONLY
        ) View.VISIBLE else View.GONE
        when (value) {
            FormContainer.Status.ERROR -> onErrorState()
            FormContainer.Status.DISABLED -> onDisabledState()
            else -> {}
        }
    }

    private fun hasAsyncValidation() = tdField.params?.contains("TDFieldOptionAsyncValidation") == true

    /** The FormTextFieldContainer this container sits in (for the phone parts, the outer one). */
    private val host: FormTextFieldContainer?
        get() {
            var p = parent
            while (p != null) {
                if (p is FormTextFieldContainer) return p
                p = p.parent
            }
            return null
        }

    private fun setLoading(loading: Boolean) {
        (this as? ProgressFormContainer)?.isLoading = loading
    }

    private fun onAsyncValidationStarted(value: String?) {
        setLoading(true)
        asyncValidationListener?.onValidationStarted(value)
    }

    private fun onAsyncValidationSuccess(value: String?) {
        setLoading(false)
        host?.let {
            if (it.formStatus is FormTextFieldContainer.FormStatus.Error) {
                it.formStatus = FormTextFieldContainer.FormStatus.Default
            }
            if (it.isErrorStatus()) it.setErrorStatus(false)
        }
        if (status == FormContainer.Status.ERROR) status = FormContainer.Status.DEFAULT
        asyncValidationListener?.onValidationSuccess(value)
    }

    private fun onAsyncValidationError(error: String?) {
        setLoading(false)
        showAsyncError(error)
        asyncValidationListener?.onValidationError(error)
    }

    private fun onAsyncValidationFailed(error: String?) {
        setLoading(false)
        showAsyncError(error)
        asyncValidationListener?.onValidationFailed(error)
    }

    private fun showAsyncError(error: String?) {
        val host = host
        if (host != null) {
            host.formStatus = FormTextFieldContainer.FormStatus.Error(error ?: "")
        } else {
            status = FormContainer.Status.ERROR
        }
    }

    private fun createStatusIcon(drawable: Int): ImageView = ImageView(mainAct).apply {
        visibility = View.GONE
        setImageResource(drawable)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
            marginStart = NumberUtils.dpToPx(4)
        }
    }
}
