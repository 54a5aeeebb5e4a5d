/*
 * Builds one selectable option row for a form field: a tintable checkbox or radio button, a text
 * label and an optional description, placed with ConstraintLayout constraints. The companion
 * create wraps a palette color set in a private color manager and passes it to the constructor.
 * The init block then sets up layout, focus, label text with clickable link spans, click
 * forwarding and the checked-change fan-out. Changes from the inner button reach one single
 * listener and then a list of extra listeners, unless disableCheckedChangeListener is set, which
 * setChecked uses to change state silently. Label color is recomputed from enabled, focus, checked
 * and error state whenever any of these changes.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.ContextMenu
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.accessibility.CheckBoxFieldButtonAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.LINK_URL_BOLD
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.ui.NumberUtils

/**
 * optionPosition is zero-based here; the accessibility delegate receives it plus one.
 */
class CheckBoxFieldButton(
    colorManager: ColorManager,
    private val formCheckboxContainer: FormCheckboxContainer,
    private val mainActivity: MainActivity,
    private val vc: IFieldControllerActions,
    private val fieldOption: FieldOption,
    private val mode: Mode,
    optionPosition: Int
)
: ConstraintLayout(mainActivity) {

    /**
     * Picks which button widget is created, and changes click forwarding: in radio-button mode a
     * click is passed on only while the option is unchecked, so a tap cannot uncheck a radio.
     */
    enum class Mode {
        MODE_CHECKBOX, MODE_RADIOBUTTON
    }

    /////////////
    /// FIELDS

    private var checkedChangeListener: OnCheckedChangeListener? = null
    /**
     * While true, the inner button's change listener returns at once, so no listener runs and the
     * error is not cleared; setChecked sets it and resets it around a programmatic change.
     */
    var disableCheckedChangeListener: Boolean = false

    /**
     * Pushes the error state to the inner button and recomputes the label color, which depends on
     * it.
     */
    var isErrorStatus: Boolean = false
        set(value) {
            field = value
            checkBox.setErrorStatus(field)
            label.setTextColor(labelColor)
        }

    /**
     * Kept apart from View's enabled state. It gates click forwarding and touch handling, and init
     * clears it for read-required agreements, so the lock listener undoes every check until
     * setEnabled(true) sets it again.
     */
    private var enabled = true

    /**
     * Called in insertion order after checkedChangeListener; addCheckedChangeListener skips a
     * listener that is already present.
     */
    private val checkedChangeListeners: MutableList<OnCheckedChangeListener> = arrayListOf()

    /////////////
    /// COMPONENTS

    private val checkBox: TintableCheckBox
    private val label: TextView
    private val description: TextView

    /////////////
    /// INITIALIZATION

    init {
        // set initial layout params
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // Depends on the divider param and on whether the text is blank; see getBottomMargin.
            bottomMargin = getBottomMargin(fieldOption)
        }

        // focusable background
        val hasText = fieldOption.text?.isNotBlank() ?: false
        // Only options with non-blank text can take focus; a null text counts as blank.
        isFocusable = hasText
        // From API 26 the system focus highlight is used; older versions get a focusable
        // background drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = true
        } else {
            setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        }

        // checkbox
        checkBox = if (mode == Mode.MODE_CHECKBOX) TintableCheckBox(mainActivity, colorManager, fieldOption.field.layout) else TintableRadioButton(mainActivity, colorManager, fieldOption.field.layout)
        // A generated ID lets the label and the description constrain against the button in
        // setConstraintRules.
        checkBox.id = generateViewId()
        // Set before the change listener is attached further down, so this initial state notifies
        // nobody.
        checkBox.isChecked = fieldOption.selected

        // for automated testing only
        if (ApiInstance.isAutomatedTesting) {
            // Tags the button with the option text so tests can find it.
            checkBox.contentDescription = "_CheckBoxFieldButton_FieldOption|${fieldOption.text}"
        }
        labelFor = checkBox.id
        addView(checkBox)

        // label
        label = TextView(mainActivity).apply {
            id = generateViewId()
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            setTextColor(labelColor)
        }
        addView(label)

        this.labelFor = label.id

        // description
        description = createDescription()
        addView(description)

        // set text sizes from field layout
        setTextSizes()

        // setup links and text piece
        if (fieldOption.links.size > 0) {
            // Spans are laid over the full option text, and the result replaces the label text
            // after the loop.
            val str = SpannableStringBuilder(fieldOption.text)
            for (link in fieldOption.links) {
                // A link whose string is empty or absent from the text gets no span.
                if (link.string.isEmpty() || !fieldOption.text.contains(link.string)) {
                    continue
                }
                // Only the first occurrence is spanned: for the text "Read terms and terms" and
                // the link "terms", the span covers indices 5 to 10.
                val start = fieldOption.text.indexOf(link.string)
                val clickableSpan = object : BoldClickableSpan(labelColor) {
                    override fun onClick(textView: View) {
                        // Taps on spans are ignored while the links context menu is open.
                        if (!mainActivity.contextMenuOpen) {
                            // With TalkBack on and several links, span taps do nothing; those
                            // links are offered through the menu built in onCreateContextMenu.
                            if (ApiInstance.isTalkbackEnabled() && fieldOption.links.size > 1) {
                                return
                            }
                            // Agreement options run the field action instead of opening the link's
                            // URL.
                            if (fieldOption.field != null && fieldOption.field.action != null && fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
                                vc.handleAction(fieldOption.field.action, fieldOption.field)
                            } else {
                                vc.openUrl(link.url)
                            }
                        }
                    }
                }
                // an agreement that must be read first can only be checked after its action has run;
                // the listener is added on the first link only, while enabled is still true
                if (enabled && fieldOption.field != null && fieldOption.field.params.contains("TDFieldOptionIsAgreement") && fieldOption.field.params.contains("TDFieldOptionReadRequired") && fieldOption.field.action != null) {
                    enabled = false
                    addCheckedChangeListener { buttonView, isChecked ->
                        if (enabled && isChecked) {
                            buttonView.isChecked = true
                        } else {
                            buttonView.isChecked = false
                            if (!enabled && isChecked && fieldOption.field != null) {
                                fieldOption.field.action?.run {
                                    this.type?.let { vc.handleAction(this, fieldOption.field) }
                                }
                            }
                        }
                    }
                }
                // The end index is exclusive, so it is start plus the link length.
                str.setSpan(clickableSpan, start, link.string.length + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            label.text = str
            // Without a movement method the spans would not receive clicks.
            label.movementMethod = LinkTouchMovementMethod()
            this.labelFor = label.id
            this.labelFor = checkBox.id
            // With links, a tap on the button is forwarded to this row's own click listener
            // through callOnClick.
            checkBox.setOnClickListener {
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked) {
                            callOnClick()
                        }
                    } else {
                        callOnClick()
                    }
                }
            }
        } else {
            label.text = fieldOption.text
            // Without links, a tap anywhere on the row clicks the inner button, which toggles it
            // and fires the change listener.
            setOnClickListener {
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked) {
                            checkBox.performClick()
                        }
                    } else {
                        checkBox.performClick()
                    }
                }
            }
        }
        // A label with text gets an 8 dp gap from the button; an empty label is removed from
        // layout so the button stands alone.
        if (!label.text.isNullOrBlank()) {
            (label.layoutParams as MarginLayoutParams).apply {
                marginStart = NumberUtils.dpToPx(8)
                label.layoutParams = this
            }
        } else {
            label.visibility = View.GONE
        }
        // Single fan-out point for changes: the single listener first, then the list by index,
        // then any error on the button is cleared and the activity's error hidden. The size is
        // read once, so listeners added during the loop are not called in that pass.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (disableCheckedChangeListener) {
                return@setOnCheckedChangeListener
            }
            checkedChangeListener?.onCheckedChanged(buttonView, isChecked)
            val size = checkedChangeListeners.size
            for (i in 0 until size) {
                checkedChangeListeners[i].onCheckedChanged(buttonView, isChecked)
            }
            if (checkBox.isErrorStatus) {
                checkBox.setErrorStatus(false)
                mainActivity.hideError()
            }
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Position is passed one-based.
        ViewCompat.setAccessibilityDelegate(this, CheckBoxFieldButtonAccessibilityDelegate(this, mode, fieldOption, optionPosition + 1))
        // Runs after all three children exist, since the constraints refer to their IDs.
        setConstraintRules()
    }

    /////////////
    /// METHODS

    val isChecked: Boolean
        get() = checkBox.isChecked()

    /**
     * An option counts as valid only while checked.
     */
    fun isValid(): Boolean = isChecked

    private fun getBottomMargin(fieldOption: FieldOption): Int {
        // The divider param wins over text: an option with the divider param and blank text still
        // gets the divider margin, while blank text without it gets 0.
        val shouldShowDivider = fieldOption.field?.params?.contains("TDFieldOptionShowDividerBetweenItems") ?: false
        return when {
            shouldShowDivider -> {
                resources.getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin)
            }
            !fieldOption.text.isNullOrBlank() -> {
                resources.getDimensionPixelSize(R.dimen.gardafen_checkbox_field_padding)
            }
            else -> {
                0
            }
        }
    }

    /**
     * Changes state without notifying listeners or clearing the error, then refreshes the label
     * color, which depends on checked state.
     */
    fun setChecked(checked: Boolean) {
        disableCheckedChangeListener = true
        checkBox.setChecked(checked)
        disableCheckedChangeListener = false
        label.setTextColor(labelColor)
    }

    /**
     * Keeps View's enabled state, the inner button, focusability, the private gate and the
     * description in step; the description's color list has an entry for the disabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        checkBox.setEnabled(enabled)
        isFocusable = enabled
        this.enabled = enabled
        label.setTextColor(labelColor)
        description.isEnabled = enabled
    }

    /**
     * Reapplies typography and accessibility labels, then posts the layout request so it runs
     * after the current pass.
     */
    fun onConfigurationChanged() {
        setTextSizes()
        setLabels()
        post {
            requestLayout()
        }
    }

    /**
     * Only agreement options outside automated testing get labels. A single link matching the
     * whole text, ignoring case, adds the activate hint; other link sets add the links-menu hint.
     * The button's description wraps the label text in the localized agreement string.
     */
    fun setLabels() {
        if (!ApiInstance.isAutomatedTesting && fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
            label.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            checkBox.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            var labelDesc: String? = fieldOption.text
            if (labelDesc != null && fieldOption.links != null && fieldOption.links.size > 0) {
                labelDesc = if (fieldOption.links.size == 1 && fieldOption.links[0].string.equals(fieldOption.text, true)) {
                    "$labelDesc. ${StringUtils.localized("Double tap to activate.")}"
                } else {
                    "$labelDesc. ${StringUtils.localized("Double tap and hold for links menu.")}"
                }
            }
            label.contentDescription = labelDesc
            checkBox.contentDescription =
                StringUtils.localized("%s Agreement.", label.text) + " " + StringUtils.localized("Double tap to activate.")
        }
    }

    /**
     * When enabled and without links, every event is consumed and ACTION_UP fires the click here;
     * otherwise ACTION_UP also fires the click, and the event then goes to the superclass.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (enabled && fieldOption.links.size <= 0) {
            if (event.action == MotionEvent.ACTION_UP) {
                callOnClick()
            }
            true
        } else {
            if (event.action == MotionEvent.ACTION_UP) {
                callOnClick()
            }
            super.onTouchEvent(event)
        }
    }

    /**
     * Focus is one of the inputs to the label color.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        label.setTextColor(labelColor)
    }

    private val labelColor: Int
        get() = actualLabelColor()

    /**
     * The first matching branch wins. Enabled, focused and unchecked gives colorFocus; enabled,
     * focused and in error hits colorErrorStatus first and gives colorNormal; when disabled, the
     * first three flags and colorFocused are false, so colorDisabled is returned.
     */
    private fun actualLabelColor():  Int {
        val colorNormal = 0xff181919.toInt()
        val colorNormalState = isEnabled && !hasFocus() && !isChecked && !isErrorStatus
        val colorFocus = 0xff0060fc.toInt()
        val colorFocused = isEnabled && hasFocus()
        val colorFocusNormalState = isEnabled && !hasFocus() && isChecked && !isErrorStatus
        val colorDisabled = 0xff696b6b.toInt()
        val colorDisabledState = !isEnabled
        val colorErrorStatus = isEnabled && isErrorStatus
        return when {
            colorNormalState || colorFocusNormalState || colorErrorStatus -> {
                colorNormal
            }
            colorFocused -> {
                colorFocus
            }
            colorDisabledState -> {
                colorDisabled
            }
            else -> {
                colorNormal
            }
        }
    }

    /**
     * Replaces the single listener; null removes it.
     */
    fun setCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.checkedChangeListener = listener
    }

    /**
     * Listeners are never removed from this list.
     */
    fun addCheckedChangeListener(listener: OnCheckedChangeListener) {
        if (!checkedChangeListeners.contains(listener)) {
            checkedChangeListeners.add(listener)
        }
    }

    /**
     * With TalkBack and links, marks the activity's menu as open, which blocks span taps, saves
     * accessibility focus and rebuilds the menu with a Links submenu holding one item per link,
     * skipping LINK_URL_BOLD entries. The menu-open announcement runs in every case.
     */
    override fun onCreateContextMenu(menu: ContextMenu) {
        if (ApiInstance.isTalkbackEnabled() && fieldOption.links.size > 0) {
            mainActivity.contextMenuOpen = true
            mainActivity.saveAccessibilityFocusView()
            menu.clear()
            val subMenu = menu.addSubMenu("Links")
            for (link in fieldOption.links) {
                if (link.url == LINK_URL_BOLD) {
                    continue
                }
                subMenu.add(link.string).setOnMenuItemClickListener { menuItem ->
                    announceForAccessibility(StringUtils.localized("Loading"))
                    vc.openUrl(link.url)
                    // Returning false leaves the click to the menu's default handling after the
                    // URL is opened.
                    false
                }
            }
        }
        super.onCreateContextMenu(menu)
        announceForAccessibility(StringUtils.localized("Menu Open"))
    }

    /**
     * Sits 6 dp below the label and is hidden when the description is null or empty.
     */
    private fun createDescription(): TextView {
        return TextView(context).apply {
            id = generateViewId()
            layoutParams =
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = NumberUtils.dpToPx(6)
                }
            setTextColor(createDescriptionColorSet())
            val fieldDescription = fieldOption.description
            text = fieldDescription
            visibility = if (fieldDescription == null || fieldDescription.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * The first state set that matches wins: the negated enabled attribute picks the first color
     * while disabled, and the empty set matches every other state.
     */
    private fun createDescriptionColorSet(): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf()
            ), intArrayOf(
                -0x969495,
                -0xa9a8a9
            )
        )
    }

    /**
     * 0 is the parent ID. The button is pinned to the parent's top-start; the label sits to its
     * right and stretches to the parent end with constrained width, so long text wraps, and bias 0
     * keeps it at the start; the description sits under the label and is aligned to its start.
     */
    private fun setConstraintRules() {
        val checkboxLayoutParams = checkBox.layoutParams as LayoutParams
        checkboxLayoutParams.topToTop = 0
        checkboxLayoutParams.startToStart = 0
        checkBox.layoutParams = checkboxLayoutParams

        val labelLayoutParams = label.layoutParams as LayoutParams
        labelLayoutParams.topToTop = 0
        labelLayoutParams.startToEnd = checkBox.id
        labelLayoutParams.endToEnd = 0
        labelLayoutParams.constrainedWidth = true
        labelLayoutParams.horizontalBias = 0F
        label.layoutParams = labelLayoutParams

        val descriptionLayoutParams = description.layoutParams as LayoutParams
        descriptionLayoutParams.topToBottom = label.id
        descriptionLayoutParams.startToStart = label.id
        descriptionLayoutParams.endToEnd = 0
        descriptionLayoutParams.constrainedWidth = true
        descriptionLayoutParams.horizontalBias = 0F
        description.layoutParams = descriptionLayoutParams
    }

    /**
     * Falls back to Typography.Input.DEFAULT when the field, its layout or a mapping for that
     * layout is missing.
     */
    private fun setTextSizes() {
        val textTypography = fieldOption.field?.layout
            ?.let { TextTypography.fromLayoutOrNull(it) }
            ?: Typography.Input.DEFAULT

        label.setTypography(textTypography)
        description.setTypography(textTypography)
    }

    /**
     * A palette color is used first; otherwise three names get fixed fallbacks and the rest defer
     * to the superclass.
     */
    private class CheckBoxColorManager(
        colorSet: ColorSet,
        context: Context
    ) : DefaultColorManager(colorSet, context) {

        override fun getColorByName(colorName: PaletteValues): Int {
            ColorManager.paletteColor(context, colorName, palette)?.let { return it }
            return when (colorName) {
                PaletteValues.ACTIVE -> 0xff0060fc.toInt()
                PaletteValues.BORDER -> 0xffb1b3b3.toInt()
                PaletteValues.BACKGROUND -> 0xffffffff.toInt()
                else -> super.getColorByName(colorName)
            }
        }
    }

    /**
     * Hands this row to the container's didSelectCheckbox.
     */
    fun didSelectCheckbox() {
        formCheckboxContainer.didSelectCheckbox(this)
    }

    /**
     * Reads the button's own flag, which the change listener clears on any change, so it can
     * differ from isErrorStatus.
     */
    val isErrorShowing: Boolean
        get() = checkBox.isErrorStatus

    companion object {
        fun create(
            formCheckboxContainer: FormCheckboxContainer,
            activity: MainActivity,
            controller: IFieldControllerActions,
            fieldOption: FieldOption,
            checkboxMode: Mode,
            optionPosition: Int
        ): CheckBoxFieldButton {
            // The color set is built from the option's field and wrapped in CheckBoxColorManager
            // before the row is constructed.
            val colorSet = ColorSet.create(activity, fieldOption.field)
            val colorManager = CheckBoxColorManager(colorSet, activity)
            return CheckBoxFieldButton(colorManager, formCheckboxContainer, activity, controller, fieldOption, checkboxMode, optionPosition)
        }
    }
}
