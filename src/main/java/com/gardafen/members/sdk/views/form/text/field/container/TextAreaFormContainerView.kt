/*
 * A multi-line text field for a form: it lays out a four-line edit box above a status row that
 * holds an optional character counter, the locked icon and validation icons. The init block builds
 * the views in a fixed order, then applies view-only state, starts async validation and loads the
 * field's stored text. Text changes flow through the text property or the edit text's watcher, and
 * both refresh the counter. Focus, touch and deactivation events on the edit box switch the
 * container status between FOCUSED and DEFAULT, and deactivation may trigger validation.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.maxLength
import com.gardafen.members.sdk.utils.minLength
import com.gardafen.members.sdk.views.CharacterCounter
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.ui.NumberUtils

class TextAreaFormContainerView(
    mainAct: ActivityBase,
    controller: BaseViewController?,
    tdField: Field,
    host: FormTextFieldContainer
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller), TextAreaFormContainer {
    companion object {
        /**
         * Both sizes are converted from dp once, when the companion is first initialized, and are
         * shared by every instance.
         */
        val DEFAULT_HEIGHT = NumberUtils.dpToPx(100)
        val DEFAULT_STATUS_CONTAINER_MARGIN = NumberUtils.dpToPx(8)
    }

    /**
     * Assigned first in init because createEditText reads it to build the edit text and to reach
     * the title view.
     */
    private val host: FormTextFieldContainer

    override val minLen: Int?
    override val maxLen: Int?

    override val textInputView: FormTextFieldContainerEditText

    override var leftIcon: View? = null
    override val statusContainer: ViewGroup
    override var closeButton: View? = null

    private val characterCounter: CharacterCounter?

    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    /**
     * The listener is stored on the edit text, so setting this property replaces the listener that
     * createEditText installs for unlocked fields.
     */
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = this.textInputView.onDeactivatedListener
        set(value) {
            this.textInputView.onDeactivatedListener = value
        }

    /**
     * Every set notifies itemChangedListener, including sets from init and applyFieldValue.
     */
    override var text: String
        get() = this.textInputView.text.toString()
        set(value) {
            this.textInputView.setText(value)

            updateCharacterCount()

            itemChangedListener?.onItemChanged()
        }

    init {
        this.host = host

        // The container's existing layout params are modified in place, so they must already exist
        // when this init block runs.
        updateContainerLayout()

        updateLockedIconLayout()
        this.statusContainer = createStatusContainer()

        this.minLen = tdField.minLength
        this.maxLen = tdField.maxLength

        // Created after minLen and maxLen are set, since it needs maxLen for the length filter.
        this.textInputView = createEditText(minLen, maxLen)

        // The counter exists only when params lists the counter option; if params is null, there
        // is no counter.
        this.characterCounter = tdField.params?.let {
            when (it.contains("TDFieldOptionShowCharacterCounter")) {
                true -> createCharacterCounter(minLen, maxLen)
                false -> null
            }
        }

        // Children stack vertically in the order added, so the edit box sits above the status row.
        this.addView(this.textInputView)

        if (this.characterCounter != null) {
            this.statusContainer.addView(this.characterCounter)
        }

        this.statusContainer.addView(this.lockedIcon)
        this.addValidationIconsToContainer(this.statusContainer)

        this.addView(this.statusContainer)

        this.checkAndSetViewOnlyState()

        this.makeInitialAsyncValidation()

        this.setUpAutomationHelpers(tdField)

        // This runs last so the counter and listeners are ready; the length filter also applies
        // here, so stored text longer than maxLen is cut to maxLen characters.
        if (!tdField.text.isNullOrBlank()) {
            text = tdField.text
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createEditText(minLength: Int?, maxLength: Int?) =
        FormTextFieldContainerEditText(
            mainAct,
            controller,
            this.host,
            this.tdField.params?.contains("TDFieldOptionLocked") ?: false,
            this.tdField
        ).apply {
            // This cast assumes the edit text constructor already gave it margin-capable layout
            // params.
            val params = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = TextAreaFormContainerView.DEFAULT_HEIGHT
                TextAreaFormContainerView.DEFAULT_STATUS_CONTAINER_MARGIN.also {
                    marginStart = it
                    marginEnd = it
                    topMargin = it
                }
            }
            layoutParams = params

            // Accessibility focus is turned off on the title and the container, so screen readers
            // land on the edit text itself.
            this@TextAreaFormContainerView.host.titleView?.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO

            this@TextAreaFormContainerView.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO

            // Setting both keeps the box at exactly four lines, and longer text scrolls inside it.
            this.maxLines = 4
            this.setLines(4)
            this.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            this.gravity = Gravity.TOP or Gravity.START
            this.isCursorVisible = true
            this.overScrollMode = View.OVER_SCROLL_ALWAYS
            this.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            this.isScrollbarFadingEnabled = true
            this.isVerticalScrollBarEnabled = true
            if (maxLength != null) {
                this.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            }
            val isLocked =
                this@TextAreaFormContainerView.tdField.params?.contains("TDFieldOptionLocked") ?: false
            if (!isLocked) {
                setUpTextInputListeners()

                // Leaving the field resets the status to DEFAULT, and it is validated here only
                // when params lists the async validation option.
                this.onDeactivatedListener = object : EditableTextFormContainer.DeactivationListener {
                    override fun onDeactivate() {
                        status = FormContainer.Status.DEFAULT
                        if (this@TextAreaFormContainerView.tdField.params?.contains("TDFieldOptionAsyncValidation") == true) validateFieldIfNeeded()
                    }
                }

                this.setOnTouchListener { view, motionEvent ->
                    val isLockedField =
                        this@TextAreaFormContainerView.tdField.params?.contains("TDFieldOptionLocked") ?: false
                    val isViewOnlyField =
                        this@TextAreaFormContainerView.tdField.params?.contains("TDFieldOptionViewOnly") ?: false

                    // If a locked or view-only field is being touched, do not perform any actions.
                    return@setOnTouchListener if (isLockedField or isViewOnlyField) {
                        false
                    } else if (this.hasFocus()) {
                        val action = motionEvent.action
                        // The status becomes FOCUSED on finger lift only while the container or
                        // one of its children holds focus.
                        if (action == MotionEvent.ACTION_UP && this@TextAreaFormContainerView.hasFocus())
                            status = FormContainer.Status.FOCUSED

                        // While the box is focused, the parent may not intercept the gesture, so a
                        // drag scrolls the text instead of the form. For example, ACTION_MOVE
                        // keeps this block and returns false, so the edit text still handles the
                        // event.
                        view?.parent?.requestDisallowInterceptTouchEvent(true)
                        when (action and MotionEvent.ACTION_MASK) {
                            // For a scroll action, intercepting is allowed again and the event is
                            // consumed.
                            MotionEvent.ACTION_SCROLL -> {
                                view?.parent?.requestDisallowInterceptTouchEvent(false)
                                return@setOnTouchListener true
                            }
                            else -> return@setOnTouchListener false
                        }
                    } else {
                        // If there is no focus on the text area, allow the form to scroll by
                        // not consuming the touch event.
                        false
                    }
                }
            }

            // Added for locked fields too, so text set programmatically still updates the counter.
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateCharacterCount()
                }
            })
        }

    override fun onDisabledState() {
        super.onDisabledState()
        // Runs after the base disabled handling, so the counter stays visible even when the field
        // is disabled.
        characterCounter?.visibility = View.VISIBLE
    }

    /**
     * A null value leaves the current text as it is, while an empty string clears it.
     */
    override fun applyFieldValue(value: String?) {
        // do nothing if null
        if (value == null) {
            return
        }
        // update the text
        text = value
    }

    /**
     * Focus settings go to the edit text, not the container, because the edit text is the view
     * that takes input.
     */
    override fun setContainerFocusableInTouchMode(value: Boolean) {
        this.textInputView.isFocusableInTouchMode = value
    }

    override fun setContainerFocusable(value: Boolean) {
        this.textInputView.isFocusable = value
    }

    override fun setContainerEnabled(value: Boolean) {
        super.setContainerEnabled(value)
        // The base class handles the container first, then the inner edit text is enabled or
        // disabled to match.
        this.textInputView.isEnabled = value
    }

    private fun createCharacterCounter(minLength: Int?, maxLength: Int?) =
        CharacterCounter(this.mainAct, minLength, maxLength).apply {
            this.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The hex literal is too large for an Int, so Kotlin types it as a Long, and toInt()
            // yields the ARGB color int.
            this.setTextColor(0xFF565757.toInt())
        }

    private fun createStatusContainer() = FormContainerViewsFactory
        .createStatusContainer(this.mainAct, this.resources)
        .apply {
            this.layoutParams =
                (LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )).apply {
                    // In the vertical container, END|BOTTOM aligns the status row to the trailing
                    // edge, below the edit box.
                    this.gravity = Gravity.END or Gravity.BOTTOM
                    TextAreaFormContainerView.DEFAULT_STATUS_CONTAINER_MARGIN.also {
                        this.bottomMargin = it
                        this.rightMargin = it
                        this.leftMargin = it
                    }
                }
        }

    private fun updateLockedIconLayout() {
        // MATCH_PARENT makes the icon fill the container's height.
        this.lockedIcon.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Called before any children are added: the container becomes vertical with a fixed
     * DEFAULT_HEIGHT.
     */
    private fun updateContainerLayout() {
        this.orientation = LinearLayout.VERTICAL
        val params = this.layoutParams

        params.height = DEFAULT_HEIGHT
        this.layoutParams = params
    }

    private fun updateCharacterCount() {
        // The length is read through the text getter, so it counts exactly what the edit text
        // holds after filtering.
        characterCounter?.updateCount(text.length)
    }
}
