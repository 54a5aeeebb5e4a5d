/*
 * Shows a horizontal row of equal-weight slots, one per placeholder, where each slot collects a
 * date and optionally a time. Exactly one slot is current (selectedIndex), and updateSelection
 * writes the incoming date and time into that slot. setSelections must run first, because
 * selectedIndex starts at -1 and several methods index the list with it. Each change of the
 * current slot calls the listener with that slot's calendar. Error marking flags duplicate dates
 * once every slot is complete, and otherwise flags the incomplete slots.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.extensions.isPulseErrorState
import com.gardafen.ui.NumberUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SelectionHeader(
    context: Context?,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Both formats use the default locale; setTimezone switches them together, so the date and
     * time lines stay consistent.
     */
    private val dateFormat = SimpleDateFormat("EE, MMM d", Locale.getDefault())
    private val timeFormat: DateFormat =
        SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault())
    private var selectionTextViews: MutableList<SelectionHeaderTextView> = mutableListOf()

    /**
     * -1 means no slot is current yet; only selectItemView changes it, via indexOf.
     */
    private var selectedIndex = -1
    private var onItemSelectListener: OnItemSelectListener? = null

    init {
        orientation = HORIZONTAL
        minimumHeight = NumberUtils.dpToPx(62)
    }

    fun setTimezone(timezone: TimeZone) {
        dateFormat.timeZone = timezone
        timeFormat.timeZone = timezone
    }

    /**
     * New slots are appended to the existing list. With three placeholders, margins are 0/6dp,
     * 6dp/6dp and 6dp/0, giving 12dp between neighbours and none at the outer edges.
     */
    fun setSelections(placeholders: Array<String>) {
        placeholders.forEachIndexed { index, placeholder ->
            SelectionHeaderTextView(context).apply {
                this.placeholder = placeholder
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f).apply {
                    setMargins(
                        if (index > 0) NumberUtils.dpToPx(6) else 0,
                        0,
                        if (index < placeholders.size - 1) NumberUtils.dpToPx(6) else 0,
                        0
                    )
                }
                setOnClickListener { view ->
                    selectItemView(view as SelectionHeaderTextView)
                }
                selectionTextViews.add(this)
                addView(this)
            }
        }

        // the first item in the view needs to have selection state
        // but it is not needed for the focus state, so it will be changed manually
        selectItemView(selectionTextViews[0])
    }

    /**
     * When every slot has a date and time, only slots whose calendars are equal to another slot's
     * are flagged. Otherwise, any slot missing a date or time is flagged. Passing false clears the
     * flag on all slots.
     */
    fun setErrorStatus(errorStatus: Boolean) {
        when {
            isAllItemsSelected() -> {
                // items sharing the same date are marked as duplicates
                val duplicateMap = selectionTextViews
                    .groupingBy {
                        it.calendar
                    }
                    .eachCount()
                    .filter {
                        it.value > 1
                    }
                setItemsErrorStatus { item ->
                    errorStatus && duplicateMap.containsKey(item.calendar)
                }
            }
            else -> setItemsErrorStatus(
                predicate = { item -> errorStatus && !item.isValid() }
            )
        }
    }

    private fun setItemsErrorStatus(predicate: (item: SelectionHeaderTextView) -> Boolean) =
        selectionTextViews.forEach { item ->
            item.isPulseErrorState = predicate(item)
        }

    fun setOnItemSelectListener(onSelectListener: OnItemSelectListener) {
        this.onItemSelectListener = onSelectListener
    }

    /**
     * The passed dateCalendar receives the hour and minute and is stored by reference, so the
     * caller's object is changed. Without a time, the slot keeps its date but stays invalid.
     */
    fun updateSelection(dateCalendar: Calendar, timeCalendar: Calendar?) {
        if (selectedIndex > selectionTextViews.size) {
            return
        }

        val item = selectionTextViews[selectedIndex]
        if (timeCalendar != null) {
            // set time from time calendar to the dateCalendar
            dateCalendar[Calendar.HOUR_OF_DAY] = timeCalendar[Calendar.HOUR_OF_DAY]
            dateCalendar[Calendar.MINUTE] = timeCalendar[Calendar.MINUTE]
            item.isTimeSelected = true
        } else {
            item.isTimeSelected = false
        }

        item.calendar = dateCalendar
        // In an English locale the text reads like "Mon, Jan 5", plus a second line such as "10:30
        // AM" when a time is given.
        item.text = getItemFormattedDateText(dateCalendar.time, timeCalendar?.time)
    }

    fun selectNextItem() {
        // Advances only to a following slot that has no date yet; a filled next slot or the last
        // slot leaves the selection unchanged.
        if (selectedIndex < selectionTextViews.size - 1 && selectionTextViews[selectedIndex + 1].calendar == null) {
            selectItemView(selectionTextViews[selectedIndex + 1])
        }
    }

    fun selectFirstInvalidItem() {
        getFirstInvalidItem()?.let { selectItemView(it) }
    }

    fun isAllItemsSelected(): Boolean {
        return selectionTextViews.all { it.calendar != null && it.isTimeSelected }
    }

    /**
     * Calendar equality compares the exact instant and calendar settings, so the same day at a
     * different time counts as a different date here.
     */
    fun isDateValid(date: Calendar): Boolean {
        return selectionTextViews.none {
            it.calendar == date
        }
    }

    fun getSelectionItems(): List<SelectionHeaderTextView> {
        return selectionTextViews
    }

    fun getSelectionItemsSize() = getSelectionItems().size

    fun getCalendars() = selectionTextViews.map {
        it.calendar
    }

    fun getSelectedDateIndex(): Int {
        return selectedIndex
    }

    /**
     * Only usable after setSelections has made a slot current; at -1 this index is out of range.
     */
    fun getSelectedItem(): SelectionHeaderTextView = selectionTextViews[selectedIndex]

    private fun getItemFormattedDateText(date: Date, time: Date?) =
        StringBuilder(dateFormat.format(date)).apply {
            time?.let {
                append("\n")
                append(timeFormat.format(it))
            }
        }.toString()

    private fun selectItemView(selectionTextView: SelectionHeaderTextView) {
        if (selectedIndex != -1) {
            // Re-selecting the current slot returns before the listener is called, so the listener
            // fires only on an actual change.
            if (selectionTextViews.size > selectedIndex && selectionTextView == selectionTextViews[selectedIndex]) {
                return
            }
        }

        // The current slot is made non-focusable and the previous one is made focusable again, so
        // only slots that are not current take focus.
        selectionTextView.isFocusable = false
        selectionTextView.isSelected = true

        if (selectedIndex >= 0) {
            val prevSelectedItem = selectionTextViews[selectedIndex]
            prevSelectedItem.isFocusable = true
            prevSelectedItem.isSelected = false
        }

        selectedIndex = selectionTextViews.indexOf(selectionTextView)
        onItemSelectListener?.onItemSelect(
            selectionTextView,
            selectionTextViews[selectedIndex].calendar
        )
    }

    private fun getFirstInvalidItem(): SelectionHeaderTextView? {
        return selectionTextViews.firstOrNull { !it.isValid() }
    }

    fun getLastInvalidItem(): SelectionHeaderTextView? {
        return selectionTextViews.lastOrNull { !it.isValid() }
    }

    class SelectionHeaderTextView(context: Context) : SelectionItemTextView(context) {
        /**
         * The placeholder is shown only while the text is empty; once updateSelection writes a
         * date, later placeholder changes are not displayed.
         */
        var placeholder: String? = null
            set(value) {
                field = value
                // the placeholder is shown only while no text is set
                if (text == null || text.length == 0) {
                    this.text = value
                }
            }

        var calendar: Calendar? = null
        var isTimeSelected = false

        /**
         * Called per animation step: the text colour blends from its current colour toward the
         * target by fraction. Unselected slots in error keep the default text colour, while a
         * selected slot in error turns to the error colour.
         */
        override fun updateTextColorToState(state: AnimationViewStateListDrawable.State, fraction: Float) {
            val fromColor = currentTextColor

            val toColor = when (state) {
                AnimationViewStateListDrawable.State.SELECTED,
                AnimationViewStateListDrawable.State.PRESSED -> COLOR_ACTIVE
                AnimationViewStateListDrawable.State.ERROR ->
                    if (isSelected) COLOR_ERROR else COLOR_DEFAULT_TEXT
                else -> COLOR_DEFAULT_TEXT
            }

            if (fromColor != toColor) {
                setTextColor(ColorUtils.blendARGB(fromColor, toColor, fraction))
            }
        }

        fun isValid(): Boolean {
            return calendar != null && isTimeSelected
        }
    }

    interface OnItemSelectListener {
        fun onItemSelect(view: View?, calendar: Calendar?)
    }
}
