/*
 * Builds a form text field as a vertical stack: an optional title and helper text, an input
 * container that FormFieldContainerViewFactory picks for the Field, and a hidden error line added
 * last. Most value, focus and enabled calls are forwarded to that FormContainer. Safe casts to its
 * concrete subtypes (drop-down, date picker, progress, editable text, time picker) turn
 * type-specific calls into no-ops on other kinds. Field params strings such as
 * TDFieldOptionLocked, TDFieldOptionViewOnly and the size options gate editing, focus and width.
 * Status changes go through formStatus or setErrorStatus, which together toggle the error line,
 * recolor the title and set the container status.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.SpannableStringBuilder
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.setContentDescription
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldContainerAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.setImageResourceWithSideMargins
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.setCompoundDrawablesColorFilter
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.ProgressFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TimePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.utils.FormFieldContainerViewFactory
import com.gardafen.members.sdk.views.form.text.utils.FormFieldUtils
import com.gardafen.members.sdk.views.form.text.utils.getErrorExplanation
import com.gardafen.members.sdk.views.form.text.utils.isValid as isValidInput
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

/**
 * Validation rules come from a DefaultFieldValidationHandler built on the same Field, by
 * delegation. This class supplies value access, error text and status display for it. The
 * controller argument is only passed on to the container factory and is not stored.
 */
class FormTextFieldContainer (
    private val mainAct: ActivityBase,
    controller: BaseViewController?,
    private val tdField: Field
) : LinearLayout(mainAct), FieldValueHandler, IFieldPropertyAware, IFieldValidationHandler by DefaultFieldValidationHandler(
    tdField
) {

    companion object {

        const val HELPER_TEXT_KEY = "helperText"
        const val TYPE = "formTextField"

        /**
         * Builds a container for field and makes it the controller's inputOnDemand when params
         * hold TDFieldOptionFirstResponder. It then hands the container to
         * UIFactory.Helpers.addFieldWithParams and returns that call's result. Field layout params
         * are applied afterwards only when root is a ConstraintLayout.
         */
        @JvmStatic
        fun create(
            activityBase: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            viewController: BaseViewController
        ): Boolean {
            val container = newInstance(activityBase, field, viewController)
            // A null params list counts as no flag, because the comparison is against true.
            if (field.params?.contains("TDFieldOptionFirstResponder") == true) {
                viewController.inputOnDemand = container
            }
            val result = UIFactory.Helpers.addFieldWithParams(
                activityBase, root, position, container, field
            )
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activityBase, field)
            }
            return result
        }

        /**
         * Creates a Field from value and placeholder through the factory, so the caller does not
         * need to supply one.
         */
        @JvmStatic
        fun createWithSeparateField(
            activityBase: ActivityBase,
            value: String,
            placeholder: String,
            viewController: BaseViewController?
        ): FormTextFieldContainer {
            return newInstance(
                activityBase,
                FormFieldContainerViewFactory.getNewFieldData(value, placeholder),
                viewController
            )
        }

        /**
         * Single construction path used by both factory methods above.
         */
        @JvmStatic
        fun newInstance(
            activityBase: ActivityBase,
            field: Field,
            viewController: BaseViewController?
        ): FormTextFieldContainer {
            return FormTextFieldContainer(activityBase, viewController, field)
        }

    }

    /**
     * Assigned once in init, after the title views; most public members below delegate to it.
     */
    val formContainer: FormContainer
    /**
     * Null when the field title is empty or TDFieldOptionHideTitle is set. helperTextView is null
     * in those cases too, and otherwise only when no helper text is built.
     */
    val titleView: AppCompatTextView?
    val helperTextView: AppCompatTextView?
    private val errorView: TextView

    /**
     * Starts as MATCH_PARENT from setupContainerMarginPadding, then is overwritten by onMeasure
     * and onLayout so onLayout can skip rewriting an unchanged width.
     */
    private var _width = 0
    private var _height = 0

    init {
        // Registers this view on the Field so code that holds the Field can reach the view.
        tdField.view = this
        orientation = VERTICAL
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Runs before any child is added; it sets this view's own layoutParams and may write
        // field.topMargin.
        setupContainerMarginPadding(tdField)

        if (tdField.title.isNotEmpty()) {
            val hideFieldLabel = tdField.params
                ?.contains("TDFieldOptionHideTitle") == true
            if (!hideFieldLabel) {
                val helperText: String? = FormFieldUtils.buildHelperText(tdField, context)
                val titleLabel = TitleView(context, tdField.title)
                titleView = titleLabel
                addView(titleLabel)

                helperTextView = helperText?.let {
                    SubtitleView(context, it).also { subtitle -> addView(subtitle) }
                }
                helperTextView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
                datePickerContainer?.setTextSize()
                // createErrorView later calls setLabelFor again with the error view's id, which
                // replaces this value.
                setLabelFor(titleLabel.id)
            } else {
                titleView = null
                helperTextView = null
            }
        } else {
            titleView = null
            helperTextView = null
        }

        // Created after the title views so the child order stays title, helper, container, error.
        formContainer = createContainerView(controller)
        val locked = tdField.params?.contains("TDFieldOptionLocked") == true
        val viewOnly = tdField.params?.contains("TDFieldOptionViewOnly") == true
        if (locked || viewOnly) {
            // Disabling is posted to the activity handler instead of done now, so it runs after
            // the current main-thread work, which includes the rest of construction.
            mainAct.handler.post {
                formContainer.setContainerEnabled(false)
            }
        }
        addView(formContainer as View)
        // Added last so the error line sits under the input.
        errorView = createErrorView()

        datePickerContainer?.setTextSize()

        ViewCompat.setAccessibilityDelegate(
            this,
            FormTextFieldContainerAccessibilityDelegate(this, tdField)
        )
    }

    val title: String
        get() = titleView?.text?.toString() ?: ""

    val helperText: String?
        get() = helperTextView?.text?.toString()

    /**
     * Three display states; Warning and Error carry the text shown in the error line.
     */
    sealed class FormStatus {
        object Default : FormStatus()
        data class Warning(val message: String) : FormStatus()
        data class Error(val message: String) : FormStatus()
    }

    /**
     * Default hides a visible error line with a transition and resets the title color. Error sets
     * the message and then calls setErrorStatus(true), which shows the line only when that text is
     * non-empty. Warning always shows the line. Default does not call setErrorStatus, so
     * errorStatus and the container status keep their earlier values.
     */
    var formStatus: FormStatus = FormStatus.Default
        set(value) {
            field = value
            if (value == FormStatus.Default) {
                if (errorView.visibility == View.VISIBLE) {
                    beginDelayedTransitionForParent()
                    errorView.visibility = View.GONE
                }
                titleView?.setTextColor(-11118761)
            } else if (value is FormStatus.Error) {
                setErrorMessage(value.message)
                isErrorStatus = true
            } else if (value is FormStatus.Warning) {
                setWarningStatus(value.message)
            }
        }

    /**
     * Null unless the container is a ProgressFormContainer; used by startLoading and stopLoading.
     */
    private val progressContainer: ProgressFormContainer?
        get() {
            return formContainer as? ProgressFormContainer
        }

    private val datePickerContainer: DatePickerFormContainer?
        get() {
            return formContainer as? DatePickerFormContainer
        }

    /**
     * Null unless the container is a DropDownFormContainer whose dropDown is a
     * PulseFullWidthSpinner. The smart cast on formContainer works because it is a val.
     */
    val dropDown: PulseFullWidthSpinner?
        get() {
            return if (formContainer is DropDownFormContainer) {
                formContainer.dropDown as? PulseFullWidthSpinner
            } else null
        }

    val downArrow: ImageView?
        get() {
            return if (formContainer is DropDownFormContainer) {
                formContainer.downArrow as? ImageView
            } else null
        }

    val closeButton: ImageView?
        get() {
            return if (formContainer is EditableTextFormContainer) {
                formContainer.closeButton as? ImageView
            } else null
        }

    /**
     * Requires the container's statusContainer to be a ViewGroup; the hard cast throws otherwise.
     * leftIcon below has the same rule for ImageView.
     */
    val statusContainer: ViewGroup
        get() = formContainer.statusContainer as ViewGroup

    val leftIcon: ImageView
        get() = formContainer.leftIcon as ImageView

    val editText: EditText?
        get() {
            return if (formContainer is EditableTextFormContainer) {
                formContainer.textInputView
            } else null
        }

    override fun getBottomMargin(): Int = 0

    override fun getField(): Field = tdField

    /**
     * Any one of Ignore, Locked or ViewOnly makes the field non-editable, and null params mean
     * editable. Init disables the container only for Locked or ViewOnly, while TDFieldOptionIgnore
     * also counts here.
     */
    fun isEditable(): Boolean {
        if (tdField.params?.contains("TDFieldOptionIgnore") == true) return false
        if (tdField.params?.contains("TDFieldOptionLocked") == true) return false
        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) return false
        return true
    }

    override fun getFieldValue(): String? = formContainer.fieldValue

    var text: String
        get() = formContainer.text
        set(value) {
            formContainer.text = value
        }

    var bypassIsValid: Boolean
        get() = formContainer.bypassIsValid
        set(value) {
            formContainer.bypassIsValid = value
        }

    /**
     * Starts from the title with a trailing asterisk trimmed. A null or empty value uses the
     * field's error_missing data if it is a String, else "%s field is missing"; a non-empty value
     * uses "%s field is invalid". Each is passed with the title to StringUtils.localized. Example:
     * title "Email*", value "abc", explanation "must contain @" and no regex option give the
     * localized invalid text for "Email", followed by ": must contain @".
     */
    override fun getFieldErrorMessage(): String? {
            val fieldTitle = Misc.trimAsteriskFromStringEnd(this.field.title)
            var errorMessage: String?
            val currentValue = this.fieldValue
            errorMessage = if (currentValue.isNullOrEmpty()) {
                val errorMissingTemplate = Misc.fieldDataObject(
                    this.field,
                    "error_missing"
                )
                if (errorMissingTemplate is String) {
                    StringUtils.localized(
                        errorMissingTemplate, fieldTitle,
                    )
                } else {
                    StringUtils.localized(
                        "%s field is missing", fieldTitle
                    )
                }
            } else {
                StringUtils.localized(
                    "%s field is invalid", fieldTitle
                )
            }

            // With TDFieldOptionRegexValidation the explanation replaces the message entirely;
            // otherwise it is appended after a colon. getErrorExplanation is evaluated again on
            // each use.
            if (getErrorExplanation() != null) {
                errorMessage = if (this.field.params
                        .contains("TDFieldOptionRegexValidation")
                ) {
                    getErrorExplanation()
                } else {
                    "$errorMessage: ${getErrorExplanation()}"
                }
            }
            return errorMessage
        }

    private var errorStatus: Boolean = false

    override fun isErrorStatus(): Boolean = errorStatus

    /**
     * Shows the error line only when value is true and setErrorMessage has already set text;
     * otherwise it hides the line. The icon tint is reset to the error value on every call,
     * undoing the warning tint. The container status becomes ERROR or DEFAULT, so a FOCUSED or
     * WARNING state is cleared either way.
     */
    override fun setErrorStatus(value: Boolean) {
            errorStatus = value
            beginDelayedTransitionForParent()

            val statusVisibility =
                if (value && !errorView.text.isNullOrEmpty()) View.VISIBLE else View.GONE
            errorView.visibility = statusVisibility
            errorView.setCompoundDrawablesColorFilter(-3591910)
            val titleColor = if (value) -3591910 else -11118761
            titleView?.setTextColor(titleColor)
            formContainer.status =
                if (value) FormContainer.Status.ERROR else FormContainer.Status.DEFAULT
        }

    /**
     * Calls the imported isValid extension under its alias isValidInput; a plain isValid() here
     * would resolve to this member and recurse.
     */
    override fun isValid(): Boolean {
        return isValidInput()
    }

    /**
     * Adds dimension-resource margins to the field's dp padding converted to pixels. Example: a
     * 16px horizontal margin with TDFieldOptionIndent and padding.left of 4dp at density 2 gives a
     * left margin of 32 + 8 = 40px. The top margin also includes field.topMargin, which this
     * method may set first.
     */
    private fun setupContainerMarginPadding(field: Field) {
        _width = ViewGroup.LayoutParams.MATCH_PARENT
        val _paddingTop = 0
        var _paddingBottom =
            resources.getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin)
        var _paddingLeft = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        var _paddingRight =
            resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        // Each TDFieldOptionIndent entry doubles again, so a repeated entry multiplies the side
        // margins by four.
        for (param in field.params) {
            if (param == "TDFieldOptionIndent") {
                _paddingLeft *= 2
                _paddingRight *= 2
            }
        }
        // Runs once per TDFieldOptionDropdownConditional entry; repeats assign the same values.
        for (param in field.params) {
            if (param == "TDFieldOptionDropdownConditional") {

                // TDFieldOptionDropdownFirst
                if (field.params?.contains("TDFieldOptionDropdownFirst") == true) {
                    // Only the first field of a dropdown group keeps a vertical top margin, and
                    // only when TDFieldOptionSkipVerticalPadding is absent; every other
                    // conditional field gets 0.
                    if (field.params
                            ?.contains("TDFieldOptionSkipVerticalPadding") == true
                    ) {
                        field.topMargin = 0
                    } else {
                        field.topMargin =
                            resources.getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin)
                    }
                } else {
                    field.topMargin = 0
                }

                // TDFieldOptionSingleConditional
                if (field.params
                        ?.contains("TDFieldOptionSingleConditional") == true && field.screen
                        .name == "ConsultationDermIntake"
                ) {
                    // The two blocks below depend on both the option and the screen name; other
                    // screens keep the default bottom padding and top margin.
                    _paddingBottom = 0
                }

                // TDFieldOptionSingleConditional
                if (field.params
                        ?.contains("TDFieldOptionSingleConditional") == true && field.screen
                        .name == "AccountProfileEdit"
                ) {
                    field.topMargin = 0
                }
            }
        }

        //Set only layout(left, right, bottom and top padding) params for passed items
        val params = LayoutParams(_width, LayoutParams.WRAP_CONTENT)
        // Resource values are already in pixels; only field.padding goes through dpToPx and
        // rounding.
        params.setMargins(
            _paddingLeft + NumberUtils.dpToPx(field.padding.left).roundToInt(),
            _paddingTop + NumberUtils.dpToPx(field.padding.top)
                .roundToInt() + field.topMargin,
            _paddingRight + NumberUtils.dpToPx(field.padding.right).roundToInt(),
            _paddingBottom + NumberUtils.dpToPx(field.padding.bottom).roundToInt()
        )
        layoutParams = params
    }

    /**
     * Marks the container FOCUSED without requesting Android focus, which is the state hasFocus
     * reports. Locked or ViewOnly fields are left untouched.
     */
    fun forceFocus() {
        if (tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params
                ?.contains("TDFieldOptionViewOnly") == true
        ) return
        formContainer.status = FormContainer.Status.FOCUSED
        titleView?.setTextColor(-11118761)
    }

    /**
     * Only inside a RelativeLayout, narrows the width to a third, two thirds or half of the parent
     * width. The result is reduced by 1.5 times a side margin: the cell inner margin under
     * FormCellWithCheckMultiple, the general margin otherwise. Example: parent 900px, margin 16px
     * and TDFieldOptionHalfSize give 450 - 24 = 426px. When several size options are set, third
     * wins over two thirds, which wins over half.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (parent != null && layoutParams != null && layoutParams is RelativeLayout.LayoutParams) {
            val rl: RelativeLayout.LayoutParams = layoutParams as RelativeLayout.LayoutParams
            val containerWidth: Int = (parent as View).width
            val paddingOffset =
                ((if (parent is FormCellWithCheckMultiple) mainAct.pixDimen(R.dimen.gardafen_cell_inner_side_margin) else mainAct.pixDimen(
                    R.dimen.gardafen_general_horizontal_margin)) * 1.5f).roundToInt()
            if (tdField.params?.contains("TDFieldOptionThirdSize") == true) {
                val cellMaxWidth = (containerWidth / 3f).roundToInt() - paddingOffset
                // Compares with the last measured or assigned width so unchanged widths do not
                // rewrite the layout params.
                if (cellMaxWidth != _width) {
                    rl.width = cellMaxWidth
                    _width = cellMaxWidth
                }
            } else if (tdField.params?.contains("TDFieldOptionTwoThirdsSize") == true) {
                val cellMaxWidth = (containerWidth / 1.5f).roundToInt() - paddingOffset
                if (cellMaxWidth != _width) {
                    rl.width = cellMaxWidth
                    _width = cellMaxWidth
                }
            } else if (tdField.params?.contains("TDFieldOptionHalfSize") == true) {
                val cellMaxWidth = (containerWidth / 2f).roundToInt() - paddingOffset
                if (cellMaxWidth != _width) {
                    rl.width = cellMaxWidth
                    _width = cellMaxWidth
                }
            }
        }
    }

    /**
     * Disabling focus is always forwarded to both the container and this view.
     */
    override fun setFocusable(focusable: Boolean) {
        if (focusable && (tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params // ONLY DO NOT enable editing (but not trying to disable if it is Focusable(false))
                ?.contains("TDFieldOptionViewOnly") == true
                )) return
        formContainer.setContainerFocusable(focusable)
        super.setFocusable(focusable)
    }

    /**
     * Unlike setFocusable, only Locked blocks enabling here; ViewOnly fields can still become
     * focusable in touch mode.
     */
    override fun setFocusableInTouchMode(focusableInTouchMode: Boolean) {
        if (focusableInTouchMode && tdField.params?.contains("TDFieldOptionLocked") == true) return
        formContainer.setContainerFocusableInTouchMode(focusableInTouchMode)
        super.setFocusableInTouchMode(focusableInTouchMode)
    }

    private fun createContainerView(controller: BaseViewController?): FormContainer {
        return FormFieldContainerViewFactory.createContainer(tdField, mainAct, this, controller)
    }

    /**
     * Values that are not Strings are ignored without error.
     */
    override fun setFieldValue(value: Any) {
        val txt = value as? String ?: return
        formContainer.fieldValue = txt
    }

    /**
     * Reports the container's FOCUSED status, not Android view focus. It is set by forceFocus and
     * setInEditMode and cleared by stopEditing, clearFocus and setErrorStatus.
     */
    override fun hasFocus(): Boolean {
        return formContainer.status == FormContainer.Status.FOCUSED
    }

    /**
     * Resets the container status before the framework clear, so hasFocus returns false
     * afterwards.
     */
    override fun clearFocus() {
        stopEditing()
        super.clearFocus()
    }

    /**
     * Sends the event to the inner input view first, then for this container as well.
     */
    override fun sendAccessibilityEvent(eventType: Int) {
        getChildViewWhichTakesFocus()?.sendAccessibilityEvent(eventType)
        super.sendAccessibilityEvent(eventType)
    }

    private fun getChildViewWhichTakesFocus(): View? {
        return when (formContainer) {
            is EditableTextFormContainer -> formContainer.textInputView
            is DropDownFormContainer -> formContainer.dropDown
            is ProgressFormContainer -> formContainer.spinner
            else -> null
        }
    }

    override fun onConfigurationChanged() {
        datePickerContainer?.setTextSize()
    }

    /**
     * Records the measured size so onLayout compares against the current width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (_width != measuredWidth || _height != measuredHeight) {
            _width = measuredWidth
            _height = measuredHeight
        }
    }

    /**
     * Puts the baseline at the vertical middle of the input container. It adds the title height,
     * the helper height, the container's top margin and half the container's measured height.
     * Example: title 40, helper 30, no margin and container 100 give 120. Children not yet
     * measured add 0.
     */
    override fun getBaseline(): Int {
        var baseline = 0
        titleView?.let {
            baseline += it.measuredHeight
        }

        helperTextView?.let {
            baseline += it.measuredHeight
        }

        formContainer.let { container ->
            if (container is View) {
                val containerParams = container.layoutParams
                if (containerParams is MarginLayoutParams) {
                    baseline += containerParams.topMargin
                }
                baseline += (container.measuredHeight / 2f).roundToInt()
            }
        }

        return baseline
    }

    /**
     * Only the container changes; super.setEnabled is not called, so this view's own enabled flag
     * stays as it was.
     */
    override fun setEnabled(enabled: Boolean) {
        formContainer.setContainerEnabled(enabled)
    }

    fun setLeftIconDrawable(leftDrawableId: Int, sideMargin: Int, rightSideMargin: Int) {
        (formContainer.leftIcon as? ImageView)?.setImageResourceWithSideMargins(
            leftDrawableId,
            sideMargin,
            rightSideMargin
        )
    }

    fun setDropdownSelection(index: Int) {
        (formContainer as? DropDownFormContainer)?.setDropdownSelection(index)
    }

    /**
     * Only date picker containers receive this; other types ignore it.
     */
    fun setInitialValue() {
        datePickerContainer?.setInitialValue()
    }

    fun setDropDownSelectedListener(dropDownSelectedListener: DropDownSelectedListener) {
        (formContainer as? DropDownFormContainer)?.setDropDownSelectedListener(
            dropDownSelectedListener
        )
    }

    /**
     * Unlike the drop-down listener above, this is set on every container type.
     */
    fun setItemChangedListener(listener: DropDownFormContainer.ItemChangedListener) {
        formContainer.itemChangedListener = listener
    }

    /**
     * Removes the arrow from statusContainer, so it assumes the arrow is a child of that
     * container.
     */
    fun removeDownArrow() {
        downArrow?.let { statusContainer.removeView(it) }
    }

    fun setTimeInterval(mins: Float) {
        datePickerContainer?.setTimeInterval(mins)
    }

    fun setOnAsyncValidationListener(listener: AsyncValidationListener) {
        formContainer.asyncValidationListener = listener
    }

    // explicitly makes container in an edit, manual mode
    fun setInEditMode() {
        // The Default status hides the error line and resets the title color but leaves the
        // container status alone, so FOCUSED is set explicitly next.
        formStatus = FormStatus.Default
        formContainer.status = FormContainer.Status.FOCUSED
    }

    /**
     * The time icon appears only for time picker containers, but the activity's error is hidden
     * for every type.
     */
    fun activateCalendarTimeView() {
        (formContainer as? TimePickerFormContainerView)?.showTimeIcon()
        mainAct.hideError()
    }

    fun setOnDeactivatedListener(listener: EditableTextFormContainer.DeactivationListener) {
        (formContainer as? EditableTextFormContainer)?.onDeactivatedListener = listener
    }

    fun setEditTextActionListener(listener: EditableTextFormContainer.EditTextActionListener?) {
        (formContainer as? EditableTextFormContainer)?.editTextActionListener = listener
    }

    fun stopEditing() {
        formContainer.status = FormContainer.Status.DEFAULT
    }

    /**
     * Animates the next layout change under the scene root, so showing or hiding the error line
     * moves the surrounding fields smoothly. Nothing happens when no root is found.
     */
    fun beginDelayedTransitionForParent() {
        this
            .sceneRootForTransition
            ?.let { TransitionManager.beginDelayedTransition(it) }

    }

    /**
     * Closes an open drop-down when the window regains focus.
     */
    fun onRootWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) closeDropDown()
    }

    private fun closeDropDown() {
        (formContainer as? DropDownFormContainer)?.closeDropDown()
    }

    /**
     * toString keeps only the characters; the spans are dropped.
     */
    fun setDecoratedText(spb: SpannableStringBuilder) {
        val text = spb.toString()
        this.setTextValue(text)
    }

    fun setTextValue(text: String) {
        this.text = text
    }

    fun startLoading() {
        progressContainer?.isLoading = true
    }

    fun stopLoading() {
        progressContainer?.isLoading = false
    }

    /**
     * Only sets the text. Visibility changes come from setErrorStatus or the formStatus setter, so
     * this must run before setErrorStatus(true) for the line to appear.
     */
    override fun setErrorMessage(errorMessage: String?) {
        errorView.setText(errorMessage)
    }

    /**
     * Unlike the error path, this shows the line even for an empty message, uses a different icon
     * tint and sets WARNING on the container. errorStatus keeps its value.
     */
    private fun setWarningStatus(message: String? = null) {
        beginDelayedTransitionForParent()

        errorView.visibility = View.VISIBLE
        errorView.setText(if (message == null) "" else message)
        errorView.setCompoundDrawablesColorFilter(-5605883)
        titleView?.setTextColor(-11118761)
        formContainer.status = FormContainer.Status.WARNING
    }

    /**
     * Builds the hidden error line with a leading alert icon and adds it as the last child. It
     * also points this container's label-for at the line. The return inside the inline with block
     * exits createErrorView itself.
     */
    private fun createErrorView(): TextView {
        with(AppCompatTextView(context)) {
            id = View.generateViewId()
            visibility = View.GONE
            compoundDrawablePadding = NumberUtils.dpToPx(8)
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = NumberUtils.dpToPx(4)
                leftMargin = NumberUtils.dpToPx(4)
            }
            setTextColor(-15197927)
            setTypography(Typography.Input.DEFAULT)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_warning_2, 0, 0, 0)
            setCompoundDrawablesColorFilter(-3591910)
            setContentDescription(description = mainAct.resources.getString(R.string.testing_missed_field))
            addView(this)
            this@FormTextFieldContainer.setLabelFor(this.id)
            return this
        }
    }

    /**
     * Hides the line without touching errorStatus or the container status, unlike
     * setErrorStatus(false).
     */
    fun hideErrorView() {
        if (errorView.visibility == View.VISIBLE) {
            beginDelayedTransitionForParent()
            errorView.visibility = View.GONE
        }
    }

    fun setClickListener(listener: OnClickListener) {
        setOnClickListener(listener)
    }

    override fun conditionalFieldAction() {
    }

    /**
     * Returns true only for the property types it handles, so the caller can tell whether this
     * field consumed the property. CLEAR_INPUT clears the text and selects index 0; the selection
     * is a no-op for non-drop-down containers.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.Type.CLEAR_INPUT -> {
                text = ""
                setDropdownSelection(0)
                true
            }

            FieldProperty.Type.UPDATE_DROPDOWN_INPUT -> {
                (formContainer as? DropDownFormContainer)?.updateDropDown(property)
                true
            }

            else -> false
        }
    }


    /**
     * Uses the same text color literal that the status code applies as the default title color.
     */
    private class TitleView(context: Context, title: String) : AppCompatTextView(context) {
        init {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setTypography(Typography.Input.STRONG)
            setTextColor(-11118761)
            text = title
        }
    }

    private class SubtitleView(context: Context, subtitle: String) : AppCompatTextView(context) {
        init {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setTypography(Typography.Body.SMALL)
            setTextColor(-11118761)
            text = subtitle
        }
    }

    /**
     * Resolved lazily on the first transition and then kept, null included. It is the nearest
     * ancestor with id gardafen_screen_items_container, or else the direct parent.
     */
    private val sceneRootForTransition by lazy {
        (this.findParentViewGroupWithId(
            R.id.gardafen_screen_items_container
        ) ?: parent) as? ViewGroup
    }

}
