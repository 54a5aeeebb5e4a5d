/*
 * Builds a vertical chat-bubble action row. It has a title line, then a horizontal row with the
 * action text and an optional tinted icon, and the initializer creates all of them once from
 * ChatActionData. An enabled flag starts from the data and can later change through
 * setActionEnabled or applyProperty. It decides the action and icon color, whether a tap reaches
 * the listener or shows a tooltip, and whether accessibility services see the view. Colors come
 * from the injected ColorManager, and ActionButtonColorManager lets palette values take precedence
 * over fixed fallback colors.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.TooltipManager
import com.gardafen.members.sdk.utils.accessibility.message.MessagingBubbleActionAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.ContextUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.setFieldPropertyAwareTags
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.ui.NumberUtils

/**
 * Action Button
 */
@SuppressLint("ViewConstructor")
class MessagingBubbleActionButton(
    context: Context,
    val chatActionData: ChatActionData,
    private val colorManager: ColorManager,
    private val actionClickListener: OnActionButtonClickListener? = null,
) : LinearLayout(context, null), IFieldPropertyAware {

    /**
     * Called with the tapped action's data only while the action is enabled and the data has an
     * action.
     */
    interface OnActionButtonClickListener {
        fun onActionButtonClick(chatActionData: ChatActionData)
    }

    val titleTextView: TextView
    val actionTextView: TextView
    var icon: ImageView? = null
        private set
    /**
     * Read by the click handler at tap time, so later changes take effect without registering the
     * listener again.
     */
    private var isActionEnabled: Boolean = true

    /**
     * Created on the first disabled tap that has tooltip text, then reused for later taps.
     */
    private var tooltipManager: TooltipManager? = null

    /**
     * Colors from the palette win; a constructor color is used only when the palette returns null
     * for ACTION_TEXT, ACTION_DISABLE_TEXT or TEXT, and other names go to the parent lookup.
     */
    class ActionButtonColorManager(
        context: Context,
        colorSet: ColorSet,
        @ColorInt
        private val actionTextColor: Int?,
        @ColorInt
        private val actionDisabledTextColor: Int?,
        @ColorInt
        private val textColor: Int?
    ) : DefaultColorManager(colorSet, context) {

        /**
         * Example: asking for ACTION_TEXT when the palette has no entry and actionTextColor is
         * null gives ColorManager.DEFAULT_COLOR_VALUE.
         */
        override fun getColorByName(colorName: PaletteValues): Int {
            val paletteColor = ColorManager.paletteColor(context, colorName, palette)
            return paletteColor ?: (
                when (colorName) {
                    PaletteValues.ACTION_TEXT -> actionTextColor
                    PaletteValues.ACTION_DISABLE_TEXT -> actionDisabledTextColor
                    PaletteValues.TEXT -> textColor
                    else -> super.getColorByName(colorName)
                } ?: ColorManager.DEFAULT_COLOR_VALUE
            )
        }
    }

    init {
        val padding = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)

        orientation = VERTICAL
        // A null isEnabled counts as disabled, so the button starts inactive unless the data says
        // otherwise.
        isActionEnabled = chatActionData.isEnabled ?: false
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)

        chatActionData.tags?.let { setFieldPropertyAwareTags(it) }

        setPadding(padding, padding, padding, padding)
        // Without an action no click listener is set, so taps do nothing even when the button is
        // enabled.
        if (chatActionData.action != null) {
            setOnClickListener {
                if (isActionEnabled) {
                    actionClickListener?.onActionButtonClick(chatActionData)
                } else {
                    // A disabled tap shows the tooltip anchored to this view, removed on an
                    // outside touch; with no tooltip text the tap is ignored.
                    chatActionData.tooltipData?.text?.let { tooltipText ->
                        if (tooltipManager == null) {
                            tooltipManager = TooltipManager(context = context)
                        }
                        tooltipManager?.showToolTip(
                            view = this,
                            message = tooltipText,
                            needDestroyOnTouchOutside = true,
                        )
                    }
                }
            }
        }
        // Built after isActionEnabled is set, because the action text and icon read it for their
        // first color.
        titleTextView = createTitleTextView()
        actionTextView = createActionTextView()
        icon = checkAndCreateIcon()

        val actionContainer = createActionContainer()
        actionContainer.addView(actionTextView)
        // The icon is added after the text, so it sits at the end of the row; the text's weight of
        // 1 gives it the remaining width.
        icon?.let { actionContainer.addView(it) }
        addView(titleTextView)
        addView(actionContainer)

        // Disabled buttons hide themselves and their children from accessibility services.
        setAccessibilityImportant(isActionEnabled)
        ViewCompat.setAccessibilityDelegate(this, MessagingBubbleActionAccessibilityDelegate(this))
    }

    private fun setAccessibilityImportant(isImportant: Boolean) {
        importantForAccessibility = if (isImportant) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    /**
     * Returns null when there is no icon name or StringUtils.hasNoNullText rejects it, leaving the
     * row with text only.
     */
    private fun checkAndCreateIcon(): ImageView? =
        chatActionData.iconResourceName
            ?.takeIf { StringUtils.hasNoNullText(it) }
            ?.let { createIcon(it) }

    /**
     * A square icon of the configured size, with a start margin separating it from the action
     * text, tinted like the action text.
     */
    private fun createIcon(resourceName: String): ImageView {
        val icon = ImageView(context)
        val iconSize = DimensionUtils.dpResToPx(icon.context, R.dimen.gardafen_messaging_bubble_action_icon_size)
        val startMargin = DimensionUtils.dpResToPx(icon.context, R.dimen.gardafen_messaging_bubble_action_icon_start_margin)
        val param = LayoutParams(iconSize, iconSize)
        param.marginStart = startMargin
        icon.layoutParams = param
        icon.setImageResource(ContextUtils.getDrawableIdByName(icon.context, resourceName))
        updateIconColor(icon, isActionEnabled)

        return icon
    }

    private fun updateIconColor(icon: ImageView, isEnabled: Boolean) {
        icon.setColorFilter(getClickableActionColor(isEnabled))
    }

    private fun createTitleTextView(): TextView {
        // The title uses the TEXT color and keeps it whatever the enabled state.
        val titleTextView = createTextView(chatActionData.text, colorManager.getColorByName(PaletteValues.TEXT))
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Leaves a 4dp gap between the title and the action row.
        layoutParams.bottomMargin = NumberUtils.dpToPx(4)
        titleTextView.layoutParams = layoutParams

        return titleTextView
    }

    private fun createActionTextView(): TextView {
        val actionTextView = createTextView(chatActionData.actionText, getClickableActionColor(isActionEnabled))
        val weightParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f)
        actionTextView.layoutParams = weightParams

        return actionTextView
    }

    /**
     * Single line, ellipsized at the end; visibility is decided on the untrimmed value, so null or
     * empty text hides the view.
     */
    private fun createTextView(title: String?, textColor: Int): TextView {
        val textView = TextView(context).apply {
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            text = title?.trim()
            visibility = if (!title.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        textView.setTextColor(textColor)
        TDFont.setFont(textView, TDFonts.regularFont())

        return textView
    }

    private fun createActionContainer(): LinearLayout =
        LinearLayout(context).apply {
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Handles only IS_ENABLED, returning true for it; any other type changes nothing and returns
     * false.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        var result = true
        when (property.type) {
            FieldProperty.Type.IS_ENABLED -> {
                setActionEnabled(property.value.toBoolean())
            }
            else -> {
                result = false
            }
        }

        return result
    }

    fun isActionEnabled(): Boolean = isActionEnabled

    /**
     * Recolors the action text and icon and updates accessibility visibility; the title color and
     * click listener are left alone.
     */
    fun setActionEnabled(isActionEnabled: Boolean) {
        this.isActionEnabled = isActionEnabled

        actionTextView.setTextColor(getClickableActionColor(isActionEnabled))
        icon?.let {
            updateIconColor(it, isActionEnabled)
        }
        setAccessibilityImportant(isActionEnabled)
    }

    /**
     * Shared by first creation and later recoloring, so both pick ACTION_TEXT or
     * ACTION_DISABLE_TEXT the same way.
     */
    @ColorInt
    private fun getClickableActionColor(isActionEnabled: Boolean) =
        colorManager.getColorByName(if (isActionEnabled) PaletteValues.ACTION_TEXT else PaletteValues.ACTION_DISABLE_TEXT)
}
