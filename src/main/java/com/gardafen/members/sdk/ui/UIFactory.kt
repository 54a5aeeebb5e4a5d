package com.gardafen.members.sdk.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.FormRatingWithButtons
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.LayoutSize
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.FormCheckboxContainer
import com.gardafen.members.sdk.views.FormDateTimePickerContainer
import com.gardafen.members.sdk.views.FormImagePreview
import com.gardafen.members.sdk.views.FormPhotoPicker
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.SegmentedControlField
import com.gardafen.members.sdk.views.SuggestionChips
import com.gardafen.members.sdk.views.TDImage
import com.gardafen.members.sdk.views.TDSwitchField
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.borderedpanel.BorderedPanelItemField
import com.gardafen.members.sdk.views.calendar.VisitCalendarPicker
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.members.sdk.views.chat.TextChatBubbleMessaging
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelField
import com.gardafen.members.sdk.views.timepicker.TimePickerWheel
import kotlin.math.roundToInt

/**
 * Builds the view of a field from its type and places field views in their parent.
 */
class UIFactory {

    companion object Helpers {

        /** A field holding other fields: one block per entry of its fieldLayouts. */
        const val CONTAINER_TYPE = "container"

        /** Plain text: the field's title (or its text when it has no title). */
        const val LABEL_TYPE = "label"

        /** A text button (CustomButton) showing the field's title. */
        const val TEXT_TYPE = "text"

        /**
         * Builds the view of [field] by its type into [root] at [position] (-1 = at the end),
         * through the create(...) of the view that shows that type. False when no view shows the
         * type.
         */
        @JvmStatic
        fun createViewForField(controller: BaseViewController, root: ViewGroup, position: Int, field: Field): Boolean {
            val context = controller.activity
            return when (field.type) {
                CONTAINER_TYPE -> createContainer(controller, root, position, field)
                LABEL_TYPE -> addBaseView(context, root, position, field, TDTextView(context).apply {
                    text = field.title?.takeIf { it.isNotEmpty() } ?: field.text
                    typeface = Typography.Input.DEFAULT.font.toTypeface()
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, Typography.Input.DEFAULT.textSize)
                    field.textColor?.takeIf { it.isNotEmpty() }?.let { setTextColor(ColorUtils.colorForColorString(context, it)) }
                })
                TEXT_TYPE -> addBaseView(context, root, position, field, CustomButton(context, field))
                CallToActionButton.TYPE -> addBaseView(context, root, position, field, CallToActionButton(context, field))
                MessagingBubbleText.TYPE -> MessagingBubbleText.create(controller.mainAct, root, field, position, controller)
                "textChatBubble" -> true.also { addToRootView(TextChatBubbleMessaging(controller.mainAct, field, controller), root, position) }
                DateDelimiterView.TYPE -> DateDelimiterView.create(context, root, field, position)
                UnreadMessageView.TYPE -> UnreadMessageView.create(context, root, field, position)
                FormTextFieldContainer.TYPE -> FormTextFieldContainer.create(controller.mainAct, root, field, position, controller)
                TimePickerWheel.TYPE -> TimePickerWheel.create(controller.mainAct, root, field, position)
                FormDateTimePickerContainer.TYPE -> FormDateTimePickerContainer.create(controller.mainAct, root, field, position, controller)
                VisitCalendarPicker.TYPE -> VisitCalendarPicker.create(controller.mainAct, root, field, position, controller)
                FormPhotoPicker.TYPE -> FormPhotoPicker.create(controller.mainAct, root, field, position, controller)
                FormImagePreview.TYPE -> FormImagePreview.create(context, root, field, position)
                FormCheckboxContainer.TYPE, FormCheckboxContainer.RADIO_TYPE -> FormCheckboxContainer.create(controller.mainAct, root, field, position, controller)
                TDSwitchField.TYPE -> TDSwitchField.create(context, root, field, position)
                SuggestionChips.TYPE -> SuggestionChips.create(context, root, field, position, controller)
                TDImage.TYPE -> TDImage.create(context, root, field, position, controller)
                WebImageView.TYPE -> WebImageView.create(context, root, field, position)
                FormRatingWithButtons.TYPE -> FormRatingWithButtons.create(context, root, field, position, controller)
                FormTextLabelField.TYPE -> FormTextLabelField.create(context, root, field, position, controller)
                BorderedPanelItemField.TYPE -> BorderedPanelItemField.create(context, root, field, position, controller)
                MapViewField.TYPE -> MapViewField.create(context, root, field, position)
                SegmentedControlField.TYPE -> SegmentedControlField.create(context, root, field, position)
                else -> false
            }
        }

        /**
         * Adds [view] to [root] at [position]; a position outside the children (e.g. -1) adds it
         * at the end.
         */
        @JvmStatic
        fun addToRootView(view: View, root: ViewGroup, position: Int) {
            (view.parent as? ViewGroup)?.removeView(view)
            if (position < 0 || position > root.childCount) {
                root.addView(view)
            } else {
                root.addView(view, position)
            }
        }

        /**
         * Adds [view] to [root] at [position], full width with the field's padding (dp) as its
         * margins and the field's topMargin (px) above it. True when the view was added.
         */
        @JvmStatic
        fun addFieldWithParams(context: Context, root: ViewGroup, position: Int, view: View, field: Field): Boolean {
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setFieldMargins(context, params, field)
            view.layoutParams = when (root) {
                is LinearLayout -> LinearLayout.LayoutParams(params)
                is ConstraintLayout -> ConstraintLayout.LayoutParams(params)
                else -> params
            }
            addToRootView(view, root, position)
            return view.parent === root
        }

        /** The field's padding (dp) as the margins of [params], with the field's topMargin (px) above. */
        private fun setFieldMargins(context: Context, params: ViewGroup.MarginLayoutParams, field: Field) {
            val padding = field.padding
            params.setMargins(
                dpToPx(context, padding.left),
                dpToPx(context, padding.top) + field.topMargin,
                dpToPx(context, padding.right),
                dpToPx(context, padding.bottom)
            )
        }

        /**
         * Places the view of [field] inside its ConstraintLayout parent: below the sibling before
         * it (or at the top), across the parent, sized by the field's layout (dp or a percent of
         * the parent, with its aspect ratio), aligned by its text alignment, with the field's
         * padding (dp) as margins. Nothing happens when the view has no ConstraintLayout parent.
         */
        @JvmStatic
        fun applyFieldLayoutParams(context: Context, field: Field) {
            val view = field.view ?: return
            val parent = view.parent as? ConstraintLayout ?: return
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
            val layout = field.layout
            val params = ConstraintLayout.LayoutParams(
                sizeFor(context, layout?.width, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT),
                sizeFor(context, layout?.height, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            )
            layout?.width?.takeIf { it.type == SizeType.PERCENT }?.let { params.matchConstraintPercentWidth = it.value / 100f }
            layout?.height?.takeIf { it.type == SizeType.PERCENT }?.let { params.matchConstraintPercentHeight = it.value / 100f }
            layout?.aspectRatio?.takeIf { it > 0f }?.let {
                if (params.height == ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                }
                params.dimensionRatio = "W,$it:1"
            }
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.horizontalBias = when (layout?.textAlign) {
                TextAlign.LEFT -> 0f
                TextAlign.RIGHT -> 1f
                else -> 0.5f
            }

            val index = parent.indexOfChild(view)
            val above = if (index > 0) parent.getChildAt(index - 1) else null
            if (above != null) {
                if (above.id == View.NO_ID) {
                    above.id = View.generateViewId()
                }
                params.topToBottom = above.id
            } else {
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            }
            setFieldMargins(context, params, field)
            view.layoutParams = params

            // A sibling that was below the one above now goes below this view.
            val below = parent.getChildAt(index + 1)
            val belowParams = below?.layoutParams as? ConstraintLayout.LayoutParams
            if (belowParams != null) {
                belowParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                belowParams.topToBottom = view.id
                below.layoutParams = belowParams
            }
        }

        /**
         * A container: a vertical block with one ConstraintLayout per entry of the field's
         * fieldLayouts (drawn by that layout), holding that entry's nested fields.
         */
        private fun createContainer(controller: BaseViewController, root: ViewGroup, position: Int, field: Field): Boolean {
            val context = controller.activity
            val container = LinearLayout(context)
            container.orientation = LinearLayout.VERTICAL
            field.layout?.let { drawLayout(context, container, it) }
            field.view = container
            // A container with an action (e.g. a templated row) is tapped as a whole.
            field.action?.let { container.setOnClickListener { field.clickActionListener?.onFieldClicked(field) } }
            field.fieldLayouts?.forEach { fieldLayout ->
                val block = ConstraintLayout(context)
                block.layoutParams = LinearLayout.LayoutParams(
                    sizeFor(context, fieldLayout?.width, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                    sizeFor(context, fieldLayout?.height, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
                fieldLayout?.let { drawLayout(context, block, it) }
                container.addView(block)
                fieldLayout?.containerFields?.forEach { nested ->
                    controller.createViewForField(block, -1, nested)
                }
            }
            val added = addFieldWithParams(context, root, position, container, field)
            if (root is ConstraintLayout) {
                applyFieldLayoutParams(context, field)
            }
            return added
        }

        /** Background colour, corner radius, border and inner padding of a layout. */
        private fun drawLayout(context: Context, view: View, layout: Layout) {
            val background = layout.backgroundColor?.takeIf { it.isNotEmpty() }
            if (background != null || layout.borderThickness != null || layout.cornerRadius != null) {
                view.background = GradientDrawable().apply {
                    background?.let { setColor(ColorUtils.colorForColorString(context, it)) }
                    layout.cornerRadius?.let { cornerRadius = dpToPx(context, it).toFloat() }
                    val border = layout.borderThickness
                    val borderColor = layout.borderColor
                    if (border != null && borderColor != null) {
                        setStroke(dpToPx(context, border), borderColor)
                    }
                }
            }
            layout.innerPadding?.let {
                view.setPadding(
                    dpToPx(context, it.left), dpToPx(context, it.top),
                    dpToPx(context, it.right), dpToPx(context, it.bottom)
                )
            }
        }

        /** Adds a view made here for a field, and makes it the field's view. */
        private fun addBaseView(context: Context, root: ViewGroup, position: Int, field: Field, view: View): Boolean {
            field.view = view
            val added = addFieldWithParams(context, root, position, view, field)
            if (root is ConstraintLayout) {
                applyFieldLayoutParams(context, field)
            }
            return added
        }

        /**
         * A dp size in pixels; [percent] for a percent size (0 = left to the constraints),
         * [fallback] when there is no size.
         */
        private fun sizeFor(context: Context, size: LayoutSize?, fallback: Int, percent: Int = 0): Int = when (size?.type) {
            SizeType.DP -> dpToPx(context, size.value)
            SizeType.PERCENT -> percent
            null -> fallback
        }

        private fun dpToPx(context: Context, dp: Float): Int =
            (dp * context.resources.displayMetrics.density).roundToInt()
    }
}
