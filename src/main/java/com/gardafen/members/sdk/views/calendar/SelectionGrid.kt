/*
 * Lays out a list of string options as equal-width, clickable text cells in grid columns, with at
 * most one cell selected at a time. The cell width is computed in onLayout from the view width,
 * the column count and the horizontal margin, and cells are only built once that width is known.
 * If setSelections is called before the first layout, it just stores the list and the build is
 * deferred. The selection is kept both as a view reference and as a string value, so a value
 * chosen with select() before the cells exist is applied when they are built. setMargins does not
 * rebuild anything, so it must be called before layout.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.GridLayout
import com.gardafen.members.sdk.utils.extensions.isPulseErrorState
import com.gardafen.ui.NumberUtils

class SelectionGrid : GridLayout {
    private var selections: List<String>? = null
    private var selectionWidth = 0
    private var itemValidationListener: ItemValidationListener? = null
    private var horizontalMargin = 0
    private var verticalMargin = 0
    private var onTimeClickListener: OnTimeClickListener? = null
    private var selectedItem: SelectionItemTextView? = null
    private var selectedValue: String? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            // Splits the width minus the gaps between columns, e.g. a width of 300, 3 columns and
            // a margin of 12 gives (300 - 24) / 3 = 92 per cell.
            val newWidth = (width - (columnCount - 1) * horizontalMargin) / columnCount
            // Rebuilds only when the computed width actually changes, so repeated layouts at the
            // same size keep the existing cells.
            if (selectionWidth != newWidth) {
                selectionWidth = newWidth
                addSelectionViews()
            }
        }
    }

    private fun addSelectionViews() {
        removeAllViews()
        val textHorizontalPadding = NumberUtils.dpToPx(6)
        val textVerticalPadding = NumberUtils.dpToPx(12)
        selections?.forEachIndexed { index, s ->
            SelectionItemTextView(context).run {
                text = s
                setOnClickListener {
                    onItemSelected(this)
                    onTimeClickListener?.onTimeClick(text.toString())
                }
                gravity = Gravity.CENTER
                layoutParams = calculateParams(index)
                setPadding(
                    textHorizontalPadding,
                    textVerticalPadding,
                    textHorizontalPadding,
                    textVerticalPadding
                )
                // Re-applies a stored selectedValue to the freshly built cell; this must run
                // before the validation check below, which reads isSelected.
                if (selectedValue == s) onItemSelected(this)

                itemValidationListener?.let {
                    // The selected cell stays enabled even if the listener rejects its value;
                    // without a listener, every cell stays enabled.
                    isEnabled = isSelected || it.isValid(s)
                }
                addView(this)
            }
        }
    }

    /**
     * Items in the first column get no left margin,
     * items in the last column get no right margin
     */
    private fun calculateParams(position: Int): MarginLayoutParams {
        var leftMargin = horizontalMargin / 2
        var rightMargin = horizontalMargin / 2

        // With 3 columns and a margin of 12: position 3 gets 0 left and 6 right, position 4 gets 6
        // and 6, position 5 gets 6 left and 0 right. With a single column, the first branch always
        // matches.
        when (position % columnCount) {
            0 -> leftMargin = 0
            columnCount - 1 -> rightMargin = 0
            else -> {}
        }

        return MarginLayoutParams(selectionWidth, MarginLayoutParams.WRAP_CONTENT).apply {
            setMargins(leftMargin, verticalMargin / 2, rightMargin, verticalMargin / 2)
        }
    }

    fun setSelections(selections: List<String>) {
        this.selections = selections
        // The new list drops any previous choice, so a select() meant for the new list must come
        // after this call.
        clearSelectedItem()

        if (selectionWidth != 0) addSelectionViews()
    }

    fun setMargins(horizontal: Int, vertical: Int) {
        this.horizontalMargin = horizontal
        this.verticalMargin = vertical
    }

    fun setOnTimeClickListener(onTimeClickListener: OnTimeClickListener) {
        this.onTimeClickListener = onTimeClickListener
    }

    fun setItemValidationListener(itemValidationListener: ItemValidationListener) {
        this.itemValidationListener = itemValidationListener
    }

    /**
     * A value missing from the current list is ignored, but when no list or no cells exist yet,
     * the value is still stored in selectedValue and applied later during the build.
     */
    fun select(value: String) {
        selections?.let {
            if (!it.contains(value)) return
        }

        selectedValue = value

        (0 until childCount).forEach {
            (getChildAt(it) as? SelectionItemTextView)?.let { view ->
                if (view.text == value) {
                    onItemSelected(view)
                    return
                }
            }
        }
    }

    fun selectedOption(): String? = selectedValue

    private fun onItemSelected(view: SelectionItemTextView) {
        // Re-selecting the current cell is a no-op, so clicking it again keeps it selected rather
        // than toggling it off.
        if (view == selectedItem) return

        selectedValue = view.text.toString()
        selectedItem?.isSelected = false
        selectedItem = view
        selectedItem!!.isSelected = true
    }

    fun setErrorStatus(isErrorStatus: Boolean) {
        for (i in 0 until childCount) {
            getChildAt(i).isPulseErrorState = isErrorStatus
        }
    }

    /**
     * Only clears the state; no cells are rebuilt or removed.
     */
    fun clearSelectedItem() {
        selectedItem?.let {
            it.isSelected = false
        }
        selectedItem = null
        selectedValue = null
    }

    /**
     * Depends on the view reference, so a value stored by select() before the cells are built
     * reports false until the build marks its cell.
     */
    fun isTimeSelected(): Boolean {
        return selectedItem != null
    }

    interface OnTimeClickListener {
        fun onTimeClick(time: String)
    }

    interface ItemValidationListener {
        fun isValid(time: String): Boolean
    }
}
