/*
 * Shows a field's options in a PulseFullWidthSpinner and keeps each option's selected flag in step
 * with the spinner position. The shown text and the value sent both come from tdField.options at
 * the spinner's selected position, so the options and the spinner rows must stay the same length
 * and order. A user pick goes through onUserSelected: it updates the flags, clears an error or
 * warning, tells the listeners, checks the value with the server and tells the controller.
 * updateDropDown either swaps in a new option list or selects an existing option by value.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.utils.PulseStateListDrawable
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.SpinnerValueProvider
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.ui.NumberUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks one of the field's options from a drop-down list (PulseFullWidthSpinner). The shown text
 * is the option's text, the value sent is the option's value. The first selected option, else the
 * one whose value is the field's text, else the first one, is selected at the start.
 */
@SuppressLint("ViewConstructor")
class DropDownFormContainerView(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field,
    style: PulseComponentStyle,
    selectedValueProvider: SpinnerValueProvider
) : BaseFormFieldContainerView(tdField, mainAct, controller), DropDownFormContainer {

    /** The rows of the list; the spinner's adapter works on this same list. */
    private val items: MutableList<String> = tdField.options.map { it.text ?: "" }.toMutableList()

    private val spinner = PulseFullWidthSpinner(mainAct, tdField, items, selectedValueProvider)

    override val dropDown: View
        get() = spinner

    /**
     * Hidden for locked and view-only fields and dimmed while disabled; it sits first in the
     * status box, before the locked, warning and error icons.
     */
    override val downArrow: ImageView = ImageView(mainAct).apply {
        setImageResource(R.drawable.gardafen_form_down_arrow)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        layoutParams = LinearLayout.LayoutParams(NumberUtils.dpToPx(16), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    // Wraps its icons rather than the fixed status box width, which left the 70dp phone picker
    // too little room for its flag.
    override val statusContainer: ViewGroup = FormContainerViewsFactory.createStatusContainer(mainAct, resources).apply {
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    }
    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(mainAct)

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    private var dropDownSelectedListener: DropDownSelectedListener? = null

    /**
     * Reads from tdField.options rather than items, so an option without text reads as an empty
     * string.
     */
    override var text: String
        get() = tdField.options.getOrNull(spinner.selectedItemPosition)?.text ?: ""
        set(value) {
            // An empty text clears nothing by itself; CLEAR_INPUT then selects the first row.
            val index = tdField.options.indexOfFirst { it.text == value || it.value == value }
            // A text that matches no option's text or value (index -1) leaves the selection as it
            // was.
            if (index >= 0) setDropdownSelection(index)
        }

    init {
        background = PulseStateListDrawable(style)
        // Weight 1 with zero width lets the spinner take all the room the left icon and status box
        // leave.
        spinner.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        spinner.minHeight = NumberUtils.dpToPx(48)
        spinner.setOnClickListener { spinner.showPopupWindow() }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onUserSelected(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        if (tdField.params?.contains("TDFieldOptionLocked") == true ||
            tdField.params?.contains("TDFieldOptionViewOnly") == true
        ) {
            downArrow.visibility = View.GONE
        }

        addView(leftIcon)
        addView(spinner)
        statusContainer.addView(downArrow)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        // The check is posted to the handler, so it runs after the setSelection below and checks
        // the initially selected option's value.
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)

        spinner.setSelection(initialSelection())
    }

    /** The value of the selected option; null when there is none or it has no value. */
    override fun basicFieldValue(): String? =
        tdField.options.getOrNull(spinner.selectedItemPosition)?.value

    /**
     * Matches on the option value only, unlike the text setter, which also accepts the shown text.
     */
    override fun applyFieldValue(value: String?) {
        value ?: return
        val index = tdField.options.indexOfFirst { it.value == value }
        if (index >= 0) setDropdownSelection(index)
    }

    /**
     * The flags follow the position the spinner actually ended on, not the index asked for, so
     * only that option is marked selected.
     */
    override fun setDropdownSelection(index: Int) {
        spinner.setSelection(index)
        tdField.options.forEachIndexed { i, option -> option.selected = i == spinner.selectedItemPosition }
    }

    override fun setDropDownSelectedListener(dropDownSelectedListener: DropDownSelectedListener) {
        this.dropDownSelectedListener = dropDownSelectedListener
    }

    override fun setSpinnerEventListener(listener: PulseFullWidthSpinner.OnSpinnerEventsListener?) {
        spinner.setSpinnerEventsListener(listener)
    }

    override fun closeDropDown() {
        spinner.forceCloseDropdown()
    }

    /**
     * The property's value is either a JSON array of new options (objects with name, value and
     * text, or plain texts), which replaces the list, or the value of the option to select.
     */
    override fun updateDropDown(property: FieldProperty) {
        // A null property value changes nothing and tells no listener.
        val value = property.value ?: return
        val newOptions = parseOptions(value)
        // A value that is not a JSON array, such as "NL", selects the option whose value is "NL";
        // if there is none, the selection stays but the item listener is still told.
        if (newOptions == null) {
            applyFieldValue(value)
            itemChangedListener?.onItemChanged()
            return
        }
        // The options are replaced first because initialSelection below reads tdField.options; for
        // ["A","B"] with none selected and no matching field text, row 0 ("A") is selected.
        tdField.options = ArrayList(newOptions)
        val texts = newOptions.map { it.text ?: "" }
        items.clear()
        items.addAll(texts)
        spinner.updateOptions(texts.toList())
        setDropdownSelection(initialSelection())
        itemChangedListener?.onItemChanged()
    }

    /**
     * Beyond the base status change, the spinner itself stops taking clicks and the arrow drops to
     * 40% opacity.
     */
    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        spinner.isEnabled = enabled
        spinner.isClickable = enabled
        downArrow.alpha = if (enabled) 1f else 0.4f
    }

    /**
     * Focus goes to the spinner, not to the container, so the base method is not called.
     */
    override fun setContainerFocusable(focusable: Boolean) {
        spinner.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        spinner.isFocusableInTouchMode = focusableInTouchMode
    }

    /**
     * The selection and flags are set before the listeners run and before the server check, so
     * both read the new option's value.
     */
    private fun onUserSelected(position: Int) {
        setDropdownSelection(position)
        spinner.performClosedEvent()
        // A new pick clears an error or warning on the host and on the container; other statuses
        // stay as they are.
        if (status == FormContainer.Status.ERROR || status == FormContainer.Status.WARNING) {
            host.formStatus = FormTextFieldContainer.FormStatus.Default
            status = FormContainer.Status.DEFAULT
        }
        dropDownSelectedListener?.onDropDownSelected(position)
        itemChangedListener?.onItemChanged()
        validateFieldIfNeeded()
        // An option without a value, or a position beyond the options, sends an empty string.
        controller?.dropDownItemSelected(host, tdField.options.getOrNull(position)?.value ?: "", position)
    }

    /**
     * Order of preference: the first option flagged selected, then the first whose value or text
     * equals a non-empty field text, then 0. With values ["a","b"], none selected and field text
     * "b", this gives 1; with empty options it still gives 0.
     */
    private fun initialSelection(): Int {
        val options = tdField.options
        options.indexOfFirst { it.selected }.takeIf { it >= 0 }?.let { return it }
        tdField.text?.takeIf { it.isNotEmpty() }?.let { text ->
            options.indexOfFirst { it.value == text || it.text == text }.takeIf { it >= 0 }?.let { return it }
        }
        return 0
    }

    private fun parseOptions(value: String): List<FieldOption>? {
        // Any text that does not parse as a JSON array gives null, which updateDropDown treats as
        // a value to select.
        val array = runCatching { JSONArray(value) }.getOrNull() ?: return null
        return (0 until array.length()).map { i ->
            val item = array.opt(i)
            FieldOption().apply {
                if (item is JSONObject) {
                    name = item.optString("name", "")
                    this.value = item.optString("value", "")
                    // A missing "text" falls back to the name, and a missing name or value becomes
                    // an empty string.
                    text = item.optString("text", name)
                    selected = item.optBoolean("selected", false)
                } else {
                    // A plain entry such as "Red" becomes an option whose text, name and value are
                    // all "Red".
                    text = item?.toString() ?: ""
                    name = text
                    this.value = text
                }
            }
        }
    }
}
