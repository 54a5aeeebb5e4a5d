package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.isAgreement
import com.gardafen.members.sdk.utils.isOptional
import com.gardafen.members.sdk.utils.shouldReturnArray
import com.gardafen.members.sdk.utils.shouldReturnFullBool
import org.json.JSONArray

/**
 * The options of a checkbox or radio field: the field's title, then one [CheckBoxFieldButton] per
 * option. In radio mode checking one option unchecks the others.
 *
 * The value:
 * - radio: the checked option's value ("" when none is checked);
 * - checkbox with TDFieldOptionReturnArray: the values of the checked options, as an array;
 * - checkbox with TDFieldOptionReturnFullBool: true when every option is checked;
 * - other checkboxes: the checked options' values joined by ",".
 *
 * A field that is not optional needs a checked option; an agreement needs every option checked.
 */
@SuppressLint("ViewConstructor")
class FormCheckboxContainer(
    private val mainActivity: MainActivity,
    private val field: Field,
    controller: IFieldControllerActions,
    private val mode: CheckBoxFieldButton.Mode
) : LinearLayout(mainActivity), FieldValueHandler, IFieldValidationHandler {

    private val validationHandler = DefaultFieldValidationHandler(field)
    private val buttons = ArrayList<CheckBoxFieldButton>()

    init {
        orientation = VERTICAL
        field.view = this
        field.title?.takeIf { it.isNotEmpty() && field.options.orEmpty().size > 1 }?.let { title ->
            addView(TDTextView(mainActivity).apply {
                text = title
                typeface = Typography.Input.STRONG.font.toTypeface()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Typography.Input.STRONG.textSize)
                setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.gardafen_checkbox_field_padding))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        field.options.orEmpty().forEachIndexed { index, option ->
            if (option.field == null) {
                option.field = field
            }
            val button = CheckBoxFieldButton.create(this, mainActivity, controller, option, mode, index)
            buttons += button
            addView(button)
        }
        // A radio field that arrives with several options selected keeps the first.
        if (mode == CheckBoxFieldButton.Mode.MODE_RADIOBUTTON) {
            buttons.firstOrNull { it.isChecked }?.let { uncheckAllBut(it) }
        }
    }

    /** Called by an option when it gets checked. */
    fun didSelectCheckbox(button: CheckBoxFieldButton) {
        if (mode == CheckBoxFieldButton.Mode.MODE_RADIOBUTTON) {
            uncheckAllBut(button)
        }
        if (isErrorStatus()) {
            setErrorStatus(false)
            mainActivity.hideError()
        }
    }

    private fun uncheckAllBut(button: CheckBoxFieldButton) {
        buttons.filter { it !== button && it.isChecked }.forEach { it.setChecked(false) }
    }

    private val checkedValues: List<String>
        get() = this.field.options.orEmpty().zip(buttons)
            .filter { (_, button) -> button.isChecked }
            .map { (option, _) -> option.value ?: option.text ?: "" }

    override fun getField(): Field = field

    override fun getFieldValue(): Any = when {
        mode == CheckBoxFieldButton.Mode.MODE_RADIOBUTTON -> checkedValues.firstOrNull() ?: ""
        field.shouldReturnArray -> JSONArray(checkedValues)
        field.shouldReturnFullBool -> buttons.isNotEmpty() && buttons.all { it.isChecked }
        else -> checkedValues.joinToString(",")
    }

    /**
     * Checks the options whose value is in [value] (a value, a collection or array of values, or
     * "a,b" text); a Boolean checks or unchecks every option.
     */
    override fun setFieldValue(value: Any?) {
        val wanted: Collection<String>? = when (value) {
            null -> emptyList()
            is Boolean -> null
            is JSONArray -> (0 until value.length()).map { value.optString(it) }
            is Collection<*> -> value.map { it.toString() }
            is Array<*> -> value.map { it.toString() }
            else -> value.toString().split(",").map { it.trim() }
        }
        field.options.orEmpty().zip(buttons).forEach { (option, button) ->
            button.setChecked(if (wanted == null) value == true else (option.value ?: option.text) in wanted)
        }
    }

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {
        buttons.forEach { it.onConfigurationChanged() }
    }

    override fun getBottomMargin(): Int = 0

    override fun isValid(): Boolean = when {
        field.isOptional -> true
        field.isAgreement -> buttons.all { it.isValid() }
        else -> buttons.any { it.isChecked }
    }

    override fun getFieldErrorMessage(): String = validationHandler.fieldErrorMessage

    override fun isErrorStatus(): Boolean = validationHandler.isErrorStatus

    /** Shows the error on the options that make the field invalid (all of them when none is checked). */
    override fun setErrorStatus(errorStatus: Boolean) {
        validationHandler.isErrorStatus = errorStatus
        buttons.forEach { button ->
            button.isErrorStatus = errorStatus && (field.isAgreement && !button.isChecked || buttons.none { it.isChecked })
        }
    }

    override fun setErrorMessage(errorMessage: String?) {
        validationHandler.errorMessage = errorMessage
    }

    override fun getErrorMessage(): String? = validationHandler.errorMessage

    companion object {
        /** A list of checkboxes: any number of options can be checked. */
        const val TYPE = "checkbox"

        /** A list of radio buttons: one option can be checked. */
        const val RADIO_TYPE = "radio"

        /**
         * Builds the options of [field] into [root] at [position]: radio buttons for [RADIO_TYPE],
         * checkboxes (in a [FormCellWithCheckMultiple]) otherwise.
         */
        fun create(
            activity: MainActivity,
            root: ViewGroup,
            field: Field,
            position: Int,
            controller: IFieldControllerActions
        ): Boolean {
            val mode = if (field.type == RADIO_TYPE) CheckBoxFieldButton.Mode.MODE_RADIOBUTTON else CheckBoxFieldButton.Mode.MODE_CHECKBOX
            val container = FormCheckboxContainer(activity, field, controller, mode)
            val view: ViewGroup = if (mode == CheckBoxFieldButton.Mode.MODE_CHECKBOX) {
                FormCellWithCheckMultiple(activity).apply { addCell(container) }
            } else {
                container
            }
            // The cell takes the field's place in the layout, while the container stays the
            // field's view (the one holding its value).
            field.view = view
            val added = UIFactory.Helpers.addFieldWithParams(activity, root, position, view, field)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            }
            field.view = container
            return added
        }
    }
}
