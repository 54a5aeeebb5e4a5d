/*
 * A centred grey text line showing the field's title as a day divider between messages. It sets
 * itself as its field's view, is bold when the field asks for it, and handles field values as a
 * view with no value. The companion adds a new view to a root.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.TDTextView

/** The day above the first message of that day in a message room ("TODAY", "May 1, 2024"). */
@SuppressLint("ViewConstructor")
class DateDelimiterView(context: Context, private val tdField: Field) : TDTextView(context, null), FieldValueHandler {

    init {
        // The view registers itself on its field as soon as it is built.
        tdField.view = this
        text = tdField.title
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(ContextCompat.getColor(context, R.color.messaging_gray))
        // Bold only when the field's params include "TDFieldOptionBold"; the current typeface is
        // kept, with bold added.
        if (tdField.params.contains("TDFieldOptionBold")) {
            setTypeface(typeface, Typeface.BOLD)
        }
        val margin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        // The full margin goes above and half of it below, e.g. 16px above and 8px below, with no
        // side margin.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, margin, 0, margin / 2) }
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
        const val TYPE = "dateDelimiter"

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val view = DateDelimiterView(context, field)
            // Returns true whatever the add does.
            UIFactory.addToRootView(view, root, position)
            return true
        }
    }
}
