/*
 * Builds a wrapping row of tappable chips from a field's chip data, fades them in, and sends each
 * chip's action to the field controller. Construction runs in a fixed order: layout params, then
 * the Flow helper, then one Chip per data entry, then the fade-in, then the view registers itself
 * on the field. The chips are always re-read from the layout's children, so selection lives only
 * in each Chip's isSelected flag. One shared flag, hasBeenActivated, locks out further taps and
 * activate calls until a CLEAR_INPUT property resets it.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ChatViewController
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.createSuggestionChipBackgroundDrawable
import com.gardafen.members.sdk.utils.createSuggestionChipContentColorStateList
import com.gardafen.members.sdk.utils.createSuggestionChipsColorManager
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.utils.parseChipsData
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
class SuggestionChips(context: Context, private val field: Field, private val controller: IFieldControllerActions) :
    ConstraintLayout(context), FieldValueHandler, IFieldPropertyAware {

    /**
     * Created before the init block runs, so init can add it as a child right away.
     */
    private val flow = createFlow()
    private val bottomMargin =
        DimensionUtils.dpResToPx(context, R.dimen.gardafen_call_to_action_button_bottom_padding)
    /**
     * True once a chip action carried the activate flag or activate was called; taps and activate
     * do nothing while it is set.
     */
    private var hasBeenActivated = false

    // ColorManagers
    private val colorManager: ColorManager
    private val fieldLayout: Layout?

    private val chips: Sequence<Chip>
        get() = this.children.filterIsInstance<Chip>()
    private val chipsData: List<ChipData>
    /**
     * The first selected chip in child order, or null when none is selected.
     */
    private val selectedChip: Chip?
        get() = chips.firstOrNull { it.isSelected }


    /**
     * Needs layoutParams to be a MarginLayoutParams; the ConstraintLayout params set in
     * applyLayoutParams are one.
     */
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (layoutParams as MarginLayoutParams).setMargins(left, top, right, bottom)
    }


    init {
        fieldLayout = field.layout
        colorManager = createSuggestionChipsColorManager(context, field)
        chipsData = field.parseChipsData()
        applyLayoutParams()
        addView(flow)
        initChips()
        reveal()
        field.view = this
    }

    /**
     * One-shot: any call after the first returns false, even if the first call found no match,
     * until CLEAR_INPUT resets the flag. The label match ignores case, so "yes" finds a chip
     * titled "Yes". handleAction may then set the flag again from the action's own list.
     */
    fun activate(text: String): Boolean {
        if (hasBeenActivated) return false
        hasBeenActivated = true
        val targetChip = chips.firstOrNull { it.text.equals(text, ignoreCase = true) }
        return if (targetChip != null) {
            targetChip.handleAction()
            true
        } else {
            false
        }
    }

    private fun applyLayoutParams() {
        // Full width, wrap height; the field padding becomes the margins, with the general
        // horizontal margin added on the left and right sides.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val padding = field.padding
            // The edge-to-edge option removes only the extra horizontal margin; the field's own
            // padding is still applied.
            val horizontalMargin = if (field.params?.contains("TDFieldOptionEdgeToEdge") == true) {
                0
            } else {
                resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
            }
            setMargins(
                NumberUtils.dpFloatToPxInt(padding.left) + horizontalMargin,
                NumberUtils.dpFloatToPxInt(padding.top),
                NumberUtils.dpFloatToPxInt(padding.right) + horizontalMargin,
                NumberUtils.dpFloatToPxInt(padding.bottom)
            )
        }
    }

    /**
     * Lays chips out left to right and starts a new row when the width runs out; packed chains
     * with bias 0 keep each row against the start edge.
     */
    private fun createFlow() = Flow(context).apply {
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setOrientation(Flow.HORIZONTAL)
        setWrapMode(Flow.WRAP_CHAIN)
        setHorizontalStyle(Flow.CHAIN_PACKED)
        setHorizontalAlign(Flow.HORIZONTAL_ALIGN_START)
        setHorizontalBias(0f)
        setFlowGaps(this)
    }

    private fun setFlowGaps(flow: Flow) {
        flow.setHorizontalGap(CHIP_MARGIN)
        flow.setVerticalGap(CHIP_MARGIN)
    }

    private fun initChips() {
        for (chipData in chipsData) {
            addChip(chipData)
        }
    }

    /**
     * The chip must be both a child of this layout and referenced by the Flow; the Flow finds it
     * by the id the chip gives itself in configureLayout.
     */
    private fun addChip(chipData: ChipData) {
        Chip(chipData).also {
            addView(it)
            flow.addView(it)
        }
    }

    /**
     * Chips start fully transparent. Both values follow the same interpolated fraction, so at
     * fraction 0.5 the background alpha is 127 and the view alpha is 0.5.
     */
    private fun reveal() {
        ValueAnimator.ofInt(REVEAL_ANIMATION_VALUE_FROM, REVEAL_ANIMATION_VALUE_TO).apply {
            duration = REVEAL_ANIMATION_DURATION
            startDelay = REVEAL_ANIMATION_START_DELAY
            addUpdateListener { animation ->
                for (chip in chips) {
                    chip.background.alpha = animation.animatedValue as Int
                    chip.alpha = animation.animatedFraction
                }
            }
            start()
        }
    }

    /**
     * Create our Chip view
     * @constructor Sets up a regular LinearLayout and an inner TextView that will act as the label. Also contains a click listener to trigger whatever behavior is associated with it
     */
    @SuppressLint("ViewConstructor")
    inner class Chip(private val chipData: ChipData) : LinearLayout(context) {

        /**
         * Assigned in configureLayout; reading text before that throws.
         */
        private lateinit var label: TextView
        private var closeIcon: ImageView? = null
        val text: String
            get() = label.text.toString()
        val optionValue: String?
            get() = chipData.optionValue

        /**
         * configureLayout must run first, because it creates the label and the background that the
         * selected state draws on.
         */
        init {
            configureLayout()
            isSelected = chipData.isSelected
        }

        private fun selectChip() {
            isSelected = true
        }

        private fun toggleChip() {
            isSelected = !isSelected
        }

        private fun isChipHighlight(actionPreNavigation: ArrayList<String>): Boolean {
            return actionPreNavigation.contains("TDActionNavHighlightSuggestionChip")
        }

        private fun checkHasBeenActivated(actionPreNavigation: ArrayList<String>): Boolean {
            return actionPreNavigation.contains("TDActionNavActivateSuggestionChip")
        }

        /**
         * Only in single-select mode; it runs after this chip's own state is set, so only the
         * other chips are cleared.
         */
        private fun checkAndDeselectOtherChips() {
            if (field.params?.contains("TDFieldOptionSelectSingleSuggestionChip") == true) {
                for (chip in chips) {
                    if (chip != this)
                        chip.isSelected = false
                }
            }
        }

        /**
         * Rebuilds the label padding, layout params and typography from the current resources.
         */
        fun onConfigurationChanged() {
            setLabelPadding()
            setLabelLayoutParams(label)
            setLabelTypography(label)
        }

        private fun setLabelTypography(label: TextView) {
            // The field layout's typography wins; otherwise strong input typography is used.
            val typography = fieldLayout?.let { TextTypography.fromLayoutOrNull(it) } ?: Typography.Input.STRONG
            label.setTypography(typography)
        }

        private fun configureLayout() {
            id = View.generateViewId()
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            minimumHeight = CHIP_CLOSE_ICON_SIZE
            // Corner radius and border thickness come from the field layout, converted from dp,
            // and fall back to the defaults. The two border and background color pairs serve the
            // selected and unselected states.
            background = createSuggestionChipBackgroundDrawable(
                fieldLayout?.cornerRadius?.let { NumberUtils.dpToPx(it) } ?: CHIP_CORNER_RADIUS,
                fieldLayout?.borderThickness?.let { NumberUtils.dpFloatToPxInt(it) } ?: CHIP_BORDER_THICKNESS,
                colorManager.getColorByName(PaletteValues.SELECTED_BORDER),
                colorManager.getColorByName(PaletteValues.SELECTED_BACKGROUND),
                colorManager.getColorByName(PaletteValues.BORDER),
                colorManager.getColorByName(PaletteValues.BACKGROUND),
            )
            alpha = 0f

            // Taps are ignored while the layout is locked by hasBeenActivated.
            setOnClickListener {
                if (!hasBeenActivated) handleAction()
            }

            val contentColorStateList = createSuggestionChipContentColorStateList(
                colorManager.getColorByName(PaletteValues.ACTIVE),
                colorManager.getColorByName(PaletteValues.DEFAULT)
            )

            // With duplicated parent state, the label's color follows the chip's selected state
            // through the color state list.
            label = TextView(context).apply {
                setLabelTypography(this)
                setLabelLayoutParams(this)
                setTextColor(contentColorStateList)
                isDuplicateParentStateEnabled = true
                chipData.title?.let { text = it }
                addView(this)
            }

            // if this field supports it - add a close icon
            chipData.dismissAction?.let {action ->
                closeIcon = ImageView(context).apply {
                    // Square touch target with the same size as the chip's minimum height.
                    layoutParams = LayoutParams(
                        CHIP_CLOSE_ICON_SIZE,
                        CHIP_CLOSE_ICON_SIZE
                    )
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageTintList = contentColorStateList
                    setImageResource(R.drawable.ic_pulse_close_default)
                    setPadding(
                        CHIP_CLOSE_ICON_PADDING,
                        CHIP_CLOSE_ICON_PADDING,
                        CHIP_CLOSE_ICON_PADDING,
                        CHIP_CLOSE_ICON_PADDING
                    )
                    // The dismiss action goes straight to the controller, ignoring
                    // hasBeenActivated and selection.
                    setOnClickListener {
                        controller.handleAction(action, null)
                    }
                    addView(this)
                }
            }

            // Must run after the close icon is decided, because the default end padding depends on
            // it.
            setLabelPadding()
        }

        /**
         * Does nothing when the chip has no action. Otherwise it sets the lock from the action's
         * list, may show a placeholder bubble, sends the action, then updates selection and
         * forwards state events.
         */
        fun handleAction() {
            chipData.action?.let { action ->
                val actionPreNavigation = action.preNavigation
                // Overwrites the flag either way: false when the list lacks the activate flag,
                // even if activate set it to true just before.
                hasBeenActivated = checkHasBeenActivated(actionPreNavigation)
                // The placeholder bubble and scroll happen before the action is handled, and only
                // for a ChatViewController.
                if (controller is ChatViewController
                    && actionPreNavigation.contains("TDActionNavShowPlaceholderBubble")
                ) {
                    controller.setPlaceholderChatBubble()
                    controller.scrollDown()
                }
                controller.handleAction(action, null)
                if (isChipHighlight(actionPreNavigation)) {
                    if (field.params?.contains("TDFieldOptionToggleSuggestionChip") == true) {
                        toggleChip()
                    } else {
                        selectChip()
                    }
                }
                checkAndDeselectOtherChips()
                // States come from the first selected chip, which need not be this one. In
                // multi-select mode with A and B selected, a toggled tap on B deselects B, and the
                // states are taken from A.
                selectedChip?.chipData?.actionEventStates?.forEach { state ->
                    controller.handleStates(state.states)
                }
            }

        }

        private fun setLabelPadding() {
            // With a close icon there is no end padding on the label; the icon's own padding
            // provides the space.
            val endPadding = if (closeIcon != null) 0f else HORIZONTAL_CHIP_PADDING
            // Inner padding from the field layout replaces the whole default, including the end
            // padding.
            val padding = fieldLayout?.innerPadding ?: Padding(
                HORIZONTAL_CHIP_PADDING,
                VERTICAL_CHIP_PADDING,
                endPadding,
                VERTICAL_CHIP_PADDING
            )
            label.setPadding(padding)
        }

        private fun setLabelLayoutParams(label: TextView) {
            // Zero width with weight 1 lets the label fill whatever the close icon leaves.
            label.layoutParams = LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
            )
        }
    }

    override fun getField(): Field = field

    /**
     * Empty string when nothing is selected or the selected chip has no option value.
     */
    override fun getFieldValue(): String {
        return selectedChip?.optionValue ?: ""
    }

    override fun setFieldValue(value: Any?) {}

    override fun conditionalFieldAction() {}

    override fun getBottomMargin(): Int = bottomMargin

    /**
     * Gaps are set again alongside the chip updates so spacing is recomputed on configuration
     * changes.
     */
    override fun onConfigurationChanged() {
        for (chip in chips) {
            chip.onConfigurationChanged()
        }
        setFlowGaps(this.flow)
    }

    /**
     * CLEAR_INPUT clears every selection and unlocks taps and activate, returning true; any other
     * type is left unhandled and returns false.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.Type.CLEAR_INPUT -> {
                chips.forEach { it.isSelected = false }
                hasBeenActivated = false
                true
            }
            else -> false
        }
    }

    companion object {
        const val TYPE = "suggestionChips"

        // horizontal padding of the label inside the chip
        private const val HORIZONTAL_CHIP_PADDING = 16f

        // vertical padding of the label inside the chip
        private const val VERTICAL_CHIP_PADDING = 8f

        // Spacing between chips
        private val CHIP_MARGIN = NumberUtils.dpToPx(10)
    
        // Default chip dimensions
        private val CHIP_CORNER_RADIUS = NumberUtils.dpToPx(4f)
        private val CHIP_BORDER_THICKNESS = NumberUtils.dpToPx(1)
        /**
         * Also used as the chip's minimum height, so chips without a close icon are as tall as
         * those with one.
         */
        private val CHIP_CLOSE_ICON_SIZE = NumberUtils.dpToPx(44)
        private val CHIP_CLOSE_ICON_PADDING = NumberUtils.dpToPx(16)

        /**
         * 0 to 255 is the full alpha range of a drawable, animated over the chips' backgrounds.
         */
        private const val REVEAL_ANIMATION_VALUE_FROM = 0
        private const val REVEAL_ANIMATION_VALUE_TO = 255
        private const val REVEAL_ANIMATION_DURATION = 750L
        private const val REVEAL_ANIMATION_START_DELAY = 60L

        /**
         * Always returns true. The field layout params are applied only after the view is added,
         * and only when the root is a ConstraintLayout.
         */
        fun create(
            context: Context,
            root: ViewGroup,
            field: Field,
            position: Int,
            controllerActions: IFieldControllerActions,
        ): Boolean {
            // Create the chips
            val view = SuggestionChips(context, field, controllerActions)
    
            // Add the layout to the root view
            UIFactory.Helpers.addToRootView(view, root, position)
    
            // if the root view is a ConstraintLayout, apply the layout params
            if (root is ConstraintLayout) UIFactory.Helpers.applyFieldLayoutParams(context, field)
            
            return true
        }
    }
}
