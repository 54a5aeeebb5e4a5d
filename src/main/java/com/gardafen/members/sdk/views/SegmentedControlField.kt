/*
 * Builds one equal-width, tappable TextView per field option, tagged with the option's value, or
 * its name when the value is null, and keeps selectedValue matching the highlighted segment. The
 * constructor picks the initial segment without notifying. A tap calls select with notify set,
 * which repaints every segment and calls the single registered listener only when the value really
 * changed.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import kotlin.math.roundToInt

/**
 * A row of segments, one per option of the field (field type "segmentedControl"); one is selected
 * at a time: the option marked selected, else the first. Tapping another segment selects it and
 * tells the listener its option value.
 */
@SuppressLint("ViewConstructor")
class SegmentedControlField(context: Context, val field: Field) : LinearLayout(context) {

    private var onSelectionChange: ((String?) -> Unit)? = null
    private val segments = ArrayList<TextView>()
    /**
     * The field's colour string turned into a colour; a fixed default is used when the field has
     * no colour or an empty one.
     */
    private val accent: Int = field.color?.takeIf { it.isNotEmpty() }
        ?.let { ColorUtils.colorForColorString(context, it) } ?: Color.rgb(0x3B, 0x5B, 0xDB)

    /** The value of the selected option. */
    var selectedValue: String? = null
        private set

    init {
        orientation = HORIZONTAL
        val density = resources.displayMetrics.density
        field.options.forEach { option ->
            val value = option.value ?: option.name
            val segment = TextView(context).apply {
                text = option.text?.takeIf { it.isNotEmpty() } ?: value
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                val vertical = (10 * density).roundToInt()
                setPadding(0, vertical, 0, vertical)
                isClickable = true
                isFocusable = true
                layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener { select(value, notify = true) }
                // select finds segments by comparing this tag with the value, not by index, so two
                // options with the same value are highlighted together.
                tag = value
            }
            segments.add(segment)
            addView(segment)
        }
        // A listener set after construction never hears this initial choice. With no options,
        // nothing is built and selectedValue stays null.
        val initial = field.options.firstOrNull { it.selected } ?: field.options.firstOrNull()
        select(initial?.let { it.value ?: it.name }, notify = false)
    }

    fun setOnSelectionChangeListener(listener: ((String?) -> Unit)?) {
        onSelectionChange = listener
    }

    /** Selects the segment of [value]; the listener hears of it when [notify] and it changed. */
    fun select(value: String?, notify: Boolean) {
        // Compared before overwriting: tapping the already selected segment still repaints, but
        // changed is false and the listener is not called.
        val changed = value != selectedValue
        selectedValue = value
        val density = resources.displayMetrics.density
        segments.forEach { segment ->
            val selected = segment.tag == value
            segment.isSelected = selected
            segment.setTextColor(if (selected) Color.WHITE else accent)
            // Each segment gets a new drawable: filled with the accent and with white text when
            // selected, transparent with accent text otherwise, and always a 1 dp accent border,
            // which is 3 px at density 3.
            segment.background = GradientDrawable().apply {
                setColor(if (selected) accent else Color.TRANSPARENT)
                setStroke((1 * density).roundToInt(), accent)
            }
        }
        if (notify && changed) {
            onSelectionChange?.invoke(value)
        }
    }

    companion object {
        const val TYPE = "segmentedControl"

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val control = SegmentedControlField(context, field)
            field.view = control
            // Returns whatever addFieldWithParams reports about adding the control to root.
            return UIFactory.addFieldWithParams(context, root, position, control, field)
        }
    }
}
