/*
 * A one-month-at-a-time calendar built on CalendarPickerView. Finger dragging of the list is
 * blocked, and the month changes only through external previous/next image buttons, which
 * smooth-scroll by a fixed month height. monthVisible holds the index of the month on screen.
 * scrollAmountsStack records each forward step so that a backward step scrolls back exactly that
 * distance, and selectDate keeps both in step when it jumps to a date. Callers run init, then
 * setDatePickerHeightToLargestPossibleChild after measuring, then setupButtons. After each move,
 * tasks on the activity handler lock scrolling again, re-enable the buttons and rewire the
 * accessibility traversal order.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.squareup.timessquare.CalendarCellDecorator
import com.squareup.timessquare.CalendarPickerView
import com.squareup.timessquare.MonthView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import java.util.Date
import java.util.Stack
import java.util.TimeZone
import kotlin.math.abs

class TDCalendarPicker(context: Context, attr: AttributeSet) :
    CalendarPickerView(context, attr) {
    private var nextMonthBut: ImageView? = null
    private var previousMonthBut: ImageView? = null
    /**
     * Adapter position of the month on screen; isNextMonthButtonEnable and
     * isPreviousMonthButtonEnable compare against it.
     */
    private var monthVisible = 0
    /**
     * Each entry is the pixel distance of one forward step; previousMonth and backward jumps in
     * selectDate pop entries off it.
     */
    private var scrollAmountsStack = Stack<Int>()
    /**
     * Zero until setDatePickerHeightToLargestPossibleChild runs, so earlier steps would scroll by
     * dividerHeight alone.
     */
    private var maxMonthHeight = 0
    private var mainAct: ActivityBase? = null
    private var field: Field? = null
    /**
     * True only while a button-driven scroll is animating; both touch handlers then reject every
     * event.
     */
    private var scrollEnabled = false

    init {
        setTitleTextColor(0xFF181919.toInt())
        setTitleTypeface(Typography.Input.DEFAULT.font.toTypeface())
        setTopDividerColor(0xFFE5E8E8.toInt())
        setCellDecorator()
        // Invalid dates are ignored
        setOnInvalidDateSelectedListener { }

        // The list itself is not a focus stop; keyboard and accessibility navigation go through
        // the buttons and the month content.
        isFocusable = false
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
    }

    private fun nextMonth() {
        enableScroll()
        monthVisible++

        mainAct?.handler?.postDelayed(
            {
                // Runs 100 ms after the animation should end, so the lock returns and the focus
                // order is rebuilt once the new month has settled.
                disableScroll()
                updateButtonFocusOrder()
            },
            animationDuration + 100
        )

        // Example: maxMonthHeight 900 and dividerHeight 2 give a 902 px scroll, and 902 is pushed
        // so the matching previousMonth pops it and scrolls by -902.
        val scrollForward = (maxMonthHeight + dividerHeight)
        smoothScrollBy(scrollForward, animationDuration.toInt())
        scrollAmountsStack.add(scrollForward)
    }

    private fun previousMonth() {
        enableScroll()
        monthVisible--

        mainAct?.handler?.postDelayed(
            {
                disableScroll()
                updateButtonFocusOrder()
            },
            animationDuration + 100
        )

        // pop throws on an empty stack; the previous button stays disabled while the stack is
        // empty.
        val scrollBack = scrollAmountsStack.pop()
        smoothScrollBy(-scrollBack, animationDuration.toInt())
    }

    fun init(
        activity: ActivityBase?,
        field: Field,
        minDate: Date?,
        maxDate: Date?,
        timeZone: TimeZone? = null
    ): FluentInitializer {
        // The activity's handler schedules every delayed task in this class.
        this.mainAct = activity
        this.field = field
        // Hands the date range to the library, which returns its FluentInitializer for chained
        // setup.
        return this.init(minDate, maxDate, timeZone)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // While unlocked, move, up and hover-move events are still refused, so the list cannot be
        // dragged, but a down event reaches the list's own handling.
        return if (scrollEnabled ||
            (!scrollEnabled && (ev.action == MotionEvent.ACTION_MOVE || ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_HOVER_MOVE))
        ) {
            false
        } else {
            super.onTouchEvent(ev)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false here never steals events from the month cells, so taps on days still
        // reach them.
        return if (scrollEnabled || (!scrollEnabled && (ev.action == MotionEvent.ACTION_MOVE || ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_HOVER_MOVE))) {
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    private fun disableScroll() {
        scrollEnabled = false
    }

    private fun enableScroll() {
        scrollEnabled = true
    }

    override fun selectDate(date: Date?, smoothScroll: Boolean): Boolean {
        val selectedMonthCell = getMonthCellWithIndexByDate(date)
        // Example: monthVisible 2 and a date in month 5 give a diff of 3, so three steps are
        // pushed and monthVisible becomes 5. Going from 2 to month 0 pops two steps. A date with
        // no month cell counts as month 0.
        val monthsDiff = (selectedMonthCell?.monthIndex ?: 0) - monthVisible
        if (monthsDiff > 0) {
            for (i in 0 until monthsDiff) {
                monthVisible++
                val scrollForward = (maxMonthHeight + dividerHeight)
                scrollAmountsStack.add(scrollForward)
            }
        } else {
            for (i in 0 until abs(monthsDiff)) {
                monthVisible--
                scrollAmountsStack.pop()
            }
        }
        // The library scrolls to the date; the counters above only keep button state and
        // back-steps consistent with it.
        return super.selectDate(date, smoothScroll)
    }

    private fun setCellDecorator() {
        // A decorator that leaves every cell unchanged.
        val cellDecorator = CalendarCellDecorator { _, _ -> }
        setDecorators(listOf(cellDecorator))
    }


    private fun updateButtonFocusOrder() {
        // Does nothing until setupButtons has stored both buttons, or while they are hidden for a
        // single-month range.
        val prev = previousMonthBut ?: return
        val next = nextMonthBut ?: return
        if (prev.visibility == View.GONE || next.visibility == View.GONE) {
            return
        }

        // Making monthView the first focusable item after the buttons
        val monthView = getViewByPosition(monthVisible, this) as MonthView
        val title = monthView.findViewById<View>(R.id.title)
        val firstDayOfWeek = monthView.findViewById<View>(R.id.gardafen_first_header_item)
        // Focuses the title instead of the month (because the content description is the same)
        monthView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        // Sets the reading order to previous button, month title, next button, then the first
        // weekday header.
        AccessibilityUtils.onInitializeAccessibilityNodeInfo(prev) {
            it.setTraversalBefore(title)
        }
        AccessibilityUtils.onInitializeAccessibilityNodeInfo(next) {
            it.setTraversalAfter(title)
            it.setTraversalBefore(firstDayOfWeek)
        }
    }

    fun setDatePickerHeightToLargestPossibleChild(): Int {
        // Uses only the children attached at this moment, and needs them measured first; maxOf
        // throws if there are none.
        maxMonthHeight = children.maxOf { it.measuredHeight }
        // Fixing the height to one month's height keeps exactly one month visible per step.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, maxMonthHeight)
        return maxMonthHeight
    }

    fun setupButtons(previousMonthBut: ImageView, nextMonthBut: ImageView) {
        this.previousMonthBut = previousMonthBut
        this.nextMonthBut = nextMonthBut
        // A single month needs no navigation, so both buttons are hidden and left unwired.
        if (this.adapter.count == 1) {
            previousMonthBut.visibility = View.GONE
            nextMonthBut.visibility = View.GONE
        } else {
            if (ViewCompat.isLaidOut(this) && !this.isLayoutRequested) {
                updateButtonFocusOrder()
            } else {
                // Before the first layout there are no month rows to anchor the focus order, so
                // the update waits for one layout pass and then removes its listener so it runs
                // only once.
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        updateButtonFocusOrder()
                    }
                })
            }

            previousMonthBut.setColorFilter(0xff565757.toInt())
            previousMonthBut.setBackgroundResource(R.drawable.gardafen_calendar_arrow_bg)
            previousMonthBut.contentDescription =
                ApiInstance.activityHelper.getLocalizedString("Previous month")
            previousMonthBut.isEnabled = isPreviousMonthButtonEnable()
            previousMonthBut.setOnClickListener {
                previousMonth()
                // Locks both buttons while the scroll runs, then returns accessibility focus to
                // the button that was pressed.
                timeOutCalendarButtons(previousMonthBut, nextMonthBut, previousMonthBut)
            }

            nextMonthBut.setColorFilter(0xff565757.toInt())
            nextMonthBut.setBackgroundResource(R.drawable.gardafen_calendar_arrow_bg)
            nextMonthBut.contentDescription =
                ApiInstance.activityHelper.getLocalizedString("Next month")
            nextMonthBut.isEnabled = isNextMonthButtonEnable()
            nextMonthBut.setOnClickListener {
                nextMonth()
                timeOutCalendarButtons(previousMonthBut, nextMonthBut, nextMonthBut)
            }
        }
    }

    private fun isNextMonthButtonEnable(): Boolean {
        // Example: with 12 months, index 10 gives 11 < 12 (enabled), and index 11, the last month,
        // disables the button.
        return monthVisible + 1 < adapter.count
    }

    private fun isPreviousMonthButtonEnable(): Boolean {
        // Needs an earlier month and also a recorded forward step, because previousMonth pops one.
        return monthVisible - 1 >= 0 && scrollAmountsStack.size > 0
    }

    /**
     * Keeps taps from stacking scrolls while an animation runs; enablement is recomputed from the
     * updated monthVisible afterwards.
     */
    private fun timeOutCalendarButtons(prevBut: ImageView, nextBut: ImageView, toFocus: View? = null) {
        nextBut.isEnabled = false
        prevBut.isEnabled = false
        mainAct?.handler?.postDelayed(
            {
                nextBut.isEnabled = isNextMonthButtonEnable()
                prevBut.isEnabled = isPreviousMonthButtonEnable()
                if (toFocus != null) {
                    toFocus.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                    toFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }
            },
            animationDuration
        )
    }

    private fun getViewByPosition(pos: Int, listView: ListView): View {
        val firstListItemPosition = listView.firstVisiblePosition
        // Example: first visible position 3 with 2 children covers positions 3 to 4, so pos 4 maps
        // to child index 1.
        val lastListItemPosition = firstListItemPosition + listView.childCount - 1

        return if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // The view built here is not attached to the list.
            listView.adapter.getView(pos, null, listView)
        } else {
            val childIndex = pos - firstListItemPosition
            listView.getChildAt(childIndex)
        }
    }

    companion object {
        /**
         * Milliseconds; used both as the scroll duration and as the base for every delay.
         */
        const val animationDuration = 500L
    }
}
