/*
 * Builds a horizontal form label row for a Field: a text view, optionally paired with a tinted
 * icon, with background, padding and focus styling taken from a view model built from the same
 * field. The constructor registers itself as the field's view and configures the text first, so
 * the icon can then be inserted before or after it by index. Clicks are routed to the field's
 * click listener. Touches dim the icon while pressed and fire the click on release. As a
 * FieldValueHandler it holds no value of its own, and its error state lives in a separate
 * DefaultErrorHandler.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DefaultErrorHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.FormFields
import com.gardafen.members.sdk.utils.FormTextLabelUtils
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
internal class FormTextLabel(
    context: Context,
    private val tdField: Field,
) : LinearLayout(context), FieldValueHandler, IErrorHandler {

    enum class IconPosition { LEFT, RIGHT }

    @JvmField
    val label: FormTextLabelTextView = FormTextLabelTextView(context, tdField)

    private val viewModel = FormTextLabelViewModel(context, tdField)

    var image: ImageView? = null
        private set

    /* IErrorHandler - Non-field non-view */
    private val errorHandler = DefaultErrorHandler()

    init {
        // Assigned at the very start so the field already refers to this view while the rest of
        // setup runs.
        tdField.view = this
        // try to do manual adjustments
        if (viewModel.isSingleLine || viewModel.isTheSameLine) {
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            if (viewModel.hasOptionRight) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            this.layoutParams = layoutParams
        }

        // This must run before addIconView, which places the icon relative to indexOfChild(label),
        // so the label has to be a child by then.
        configureLabel()

        viewModel.iconPosition?.let { iconPosition -> addIconView(iconPosition) }

        // A corner radius replaces the default background with a generated rounded one, filled
        // with labelBackgroundColor, which may be null.
        viewModel.labelCornerRadius?.let { cornerRadius ->
            background = FormTextLabelUtils.createBackgroundDrawable(
                context = context,
                cornerRadius = cornerRadius,
                labelBackgroundColor = viewModel.labelBackgroundColor,
            )
        }

        viewModel.labelInnerPadding?.let { padding -> setPadding(padding) }

        setOnClickListener { tdField.clickActionListener?.onFieldClicked(tdField) }
        tdField.view = this

        // Footer labels with an icon get equal top and bottom padding from a dimension resource,
        // overriding the vertical part of labelInnerPadding but keeping its left and right.
        if (viewModel.isFooter && viewModel.hasIcon) {
            val bottomTextLabelPadding = resources.getDimensionPixelSize(
                R.dimen.gardafen_text_field_label_bottom_padding,
            )

            setPadding(
                paddingLeft,
                bottomTextLabelPadding,
                paddingRight,
                bottomTextLabelPadding,
            )
        }

        isFocusable = viewModel.isFocusable
        // Focus stays on the row itself rather than moving to the inner text view.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        // A label with its own rounded background keeps it.
        if (viewModel.labelCornerRadius == null) setBackgroundResource(
            R.drawable.gardafen_bg_general_focusable,
        )

        ViewCompat.setAccessibilityDelegate(
            this,
            ActionableLabelAccessibilityDelegate(
                actionView = this,
                field = tdField,
                label = label,
            ),
        )
    }

    private fun configureLabel() {
        val labelLayoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        labelLayoutParams.setMargins(0, 0, 0, 0)
        label.layoutParams = labelLayoutParams
        label.text = viewModel.labelText
        label.setTextColor(viewModel.labelTextColor)
        label.setDefaultKerning()

        setTextSize()
        addView(label)
    }

    private fun addIconView(position: IconPosition) {
        // When no ImageView resolves for the field's image name, nothing is added and image is set
        // to null; otherwise the icon is tinted with the field's color string.
        FormFields.getImageViewForResourceName(context, tdField.image)?.apply {
            setColorFilter(ColorUtils.colorForColorString(context, tdField.color))
            // The returned view must already carry LinearLayout.LayoutParams; margins are changed
            // in place on that object.
            val iconParams = this.layoutParams as LinearLayout.LayoutParams
            // When both options are present, fax wins because when takes the first match; only the
            // adjust-icon branch also moves the icon down by 1dp.
            val padding = when {
                "TDFieldOptionLabelFax" in tdField.params -> {
                    // Apply special icon padding for fax number label
                    resources.getDimensionPixelSize(R.dimen.spacing_22)
                }

                "TDFieldOptionAdjustIcon" in tdField.params -> {
                    // Apply special icon padding and adjust vertical position for body top
                    iconParams.topMargin = NumberUtils.dpToPx(1)
                    resources.getDimensionPixelSize(
                        R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding,
                    )
                }

                else -> {
                    // Normal padding
                    resources.getDimensionPixelSize(
                        R.dimen.gardafen_form_text_label_icon_normal_padding,
                    )
                }
            }
            setIconHorizontalMargin(position, iconParams, padding)
            iconParams.gravity = Gravity.CENTER_VERTICAL
            // LEFT inserts at the label's own index, pushing the label right; RIGHT inserts just
            // after it. With the label at index 0, the icon goes to index 0 for LEFT and to index
            // 1 for RIGHT.
            addView(
                this,
                if (position == IconPosition.LEFT) indexOfChild(label) else indexOfChild(label) + 1,
            )
        }.also {
            image = it
        }
    }

    private fun setIconHorizontalMargin(
        iconPosition: IconPosition,
        layoutParams: LinearLayout.LayoutParams,
        padding: Int,
    ) {
        when (iconPosition) {
            // The margin always goes on the side facing the label, spacing the icon away from the
            // text.
            IconPosition.LEFT -> layoutParams.rightMargin = padding

            IconPosition.RIGHT -> layoutParams.leftMargin = padding
        }
    }

    override fun setFieldValue(value: Any) {
        // no-op : text labels do not have values
    }

    override fun getFieldValue(): String? {
        // Null or empty text yields null; otherwise every dollar sign is removed, so "$12.50"
        // returns "12.50".
        return tdField.text?.takeIf { it.isNotEmpty() }?.replace("$", "")
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding)
    }

    override fun getField(): Field {
        return tdField
    }

    /**
     * Lets a caller suppress the click on release; the framework override below passes allowClick
     * as true.
     */
    fun onTouchEvent(
        event: MotionEvent,
        allowClick: Boolean,
    ): Boolean {
        // Without a click listener the row uses default LinearLayout touch handling and shows no
        // pressed state.
        if (tdField.clickActionListener == null) {
            return super.onTouchEvent(event)
        }

        // DOWN and MOVE dim the icon; UP, CANCEL and every other action restore it, so a cancelled
        // gesture does not leave the icon dimmed.
        if (event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent.ACTION_MOVE) {
            setPressedState(false)
        } else {
            setPressedState(true)
        }

        // Returning true below consumes the gesture so UP reaches this point, where callOnClick
        // runs the listener set in init.
        if (event.action == MotionEvent.ACTION_UP && allowClick) {
            callOnClick()
        }

        return true
    }

    private fun setTextSize() {
        val font = TDFonts.fieldHeaderFont()

        when {
            "TDFieldOptionFontHeader" in tdField.params -> {
                // header text, large
                TDFont.setFont(label, font)
                // Negative top padding shifts the large header text up by 6dp.
                label.setPadding(0, NumberUtils.dpToPx(-6), 0, 0)
            }

            "TDFieldOptionFontMediumHeader" in tdField.params -> {
                // header text, medium
                TDFont.setFont(label, font)
            }

            else -> {
                label.onConfigurationChanged()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return onTouchEvent(event, true)
    }

    /**
     * Only the icon reflects the pressed state; with no icon this has no effect.
     */
    private fun setPressedState(pressed: Boolean) {
        if (pressed) {
            image?.alpha = .45f
        } else {
            image?.alpha = 1f
        }
    }

    /**
     * Re-runs setTextSize, so header fonts and the 6dp offset are applied again.
     */
    override fun onConfigurationChanged() {
        setTextSize()
    }

    override fun conditionalFieldAction() {
        // no-op : text labels do not have values
    }

    /* IErrorHandler - Non-field non-view */

    override fun isErrorStatus(): Boolean {
        // The error state lives only in the separate handler, not in the field or in this view's
        // appearance.
        return errorHandler.isErrorStatus
    }

    override fun setErrorMessage(errorMessage: String?) {
        errorHandler.errorMessage = errorMessage
    }

    override fun setErrorStatus(errorStatus: Boolean) {
        errorHandler.isErrorStatus = errorStatus
    }
}
