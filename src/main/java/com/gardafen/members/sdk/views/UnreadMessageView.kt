/*
 * Draws the unread-messages divider as a full-width row: a rule, the field's title in the unread
 * colour, and another rule. It sets itself as its field's view and handles field values as a view
 * with no value. The companion builds the default field for this divider and adds a view to a
 * root.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.StringUtils

/** The line above the first message the user has not read yet: a rule with the field's title. */
@SuppressLint("ViewConstructor")
class UnreadMessageView(context: Context, private val tdField: Field) : LinearLayout(context), FieldValueHandler {

    init {
        // The view registers itself on its field as soon as it is built, before it is added
        // anywhere.
        tdField.view = this
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val color = ContextCompat.getColor(context, R.color.messaging_unread)
        val margin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        // Full horizontal margin at the sides, half of it above and below, e.g. 16px gives 8px
        // vertically.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(margin, margin / 2, margin, margin / 2) }
        addView(rule(color))
        addView(TDTextView(context, null).apply {
            text = tdField.title
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(margin / 2, 0, margin / 2, 0)
        })
        // Both rules have weight 1, so they split the width the title leaves equally and the title
        // stays centred.
        addView(rule(color))
    }

    private fun rule(color: Int): View = View(context).apply {
        setBackgroundColor(color)
        // Width 0 with weight 1 lets the rule stretch; its height is the shared separator size.
        layoutParams = LayoutParams(0, resources.getDimensionPixelSize(R.dimen.gardafen_general_separator), 1f)
    }

    override fun getField(): Field = tdField

    /**
     * The divider has no value: reads give null and writes are ignored.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) = Unit

    override fun conditionalFieldAction() = Unit

    override fun onConfigurationChanged() = Unit

    override fun getBottomMargin(): Int = 0

    companion object {
        const val TYPE = "unreadMessages"
        private const val FIELD_NAME = "unreadMessages"

        /** The unread line's field. */
        @JvmStatic
        fun createDefaultField(): Field = Field().apply {
            // Name and type are both "unreadMessages", so this field is built by this class's
            // create.
            name = FIELD_NAME
            type = TYPE
            title = StringUtils.localized("Unread messages")
        }

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            // Returns true whatever the add does.
            UIFactory.addToRootView(UnreadMessageView(context, field), root, position)
            return true
        }
    }
}
