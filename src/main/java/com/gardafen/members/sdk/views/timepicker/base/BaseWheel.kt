package com.gardafen.members.sdk.views.timepicker.base

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.gardafen.members.sdk.ui.Typography
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A vertical wheel of texts from a [BaseWheelAdapter]. It shows [wheelItemCount] rows with the
 * selected value in the middle row, and the user drags it to pick a value. Only the indexes from
 * [minIndex] to [maxIndex] can be picked; with [wrapSelectorWheel] the wheel runs on from one end
 * to the other.
 */
open class BaseWheel(context: Context) : View(context) {

    private var adapter: BaseWheelAdapter? = null
    private var listener: OnValueChangeListener? = null
    private var currentIndex = 0
    private var dragOffset = 0f
    private var lastTouchY = 0f

    var wheelItemCount: Int = 5
        set(value) {
            field = value.coerceAtLeast(1)
            requestLayout()
            invalidate()
        }

    var minIndex: Int = 0

    var maxIndex: Int = 0

    /** Text size in sp. */
    var textSize: Int = 20
        set(value) {
            field = value
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics
            )
            requestLayout()
            invalidate()
        }

    var wrapSelectorWheel: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    val isSelectorWheelWrapped: Boolean
        get() = wrapSelectorWheel

    /** Height of one row in pixels (0 before the wheel is measured). */
    val itemHeight: Int
        get() = if (height > 0) height / wheelItemCount else 0

    /** The selected value. */
    val currentValue: String
        get() = adapter?.getValue(clampedIndex(currentIndex)) ?: ""

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typography.Input.DEFAULT.font.toTypeface()
    }

    init {
        textSize = 20
        isClickable = true
    }

    fun setAdapter(adapter: BaseWheelAdapter) {
        this.adapter?.wheel = null
        this.adapter = adapter
        adapter.wheel = this
        notifyAdapterDataChanged()
    }

    fun setOnValueChangedListener(listener: OnValueChangeListener) {
        this.listener = listener
    }

    /**
     * Selects [value] without telling the listener. A value outside the bounds selects the bound
     * nearest to its index; an unknown value changes nothing.
     */
    fun setValue(value: String) {
        val adapter = adapter ?: return
        val inRange = (minIndex..maxIndex).firstOrNull { adapter.getValue(it) == value }
        val index = inRange ?: adapter.getPosition(value).takeIf { it != -1 }?.let { clampedIndex(it) } ?: return
        currentIndex = index
        invalidate()
    }

    /** Keeps the selection inside the (new) bounds and redraws. */
    fun notifyAdapterDataChanged() {
        currentIndex = clampedIndex(currentIndex)
        requestLayout()
        invalidate()
    }

    private fun clampedIndex(index: Int): Int = if (minIndex <= maxIndex) index.coerceIn(minIndex, maxIndex) else index

    /** The index [steps] rows away from [index], or null past an end of a wheel that doesn't wrap. */
    private fun indexAfter(index: Int, steps: Int): Int? {
        val count = maxIndex - minIndex + 1
        if (count <= 0) return null
        val target = index + steps
        if (target in minIndex..maxIndex) return target
        if (!wrapSelectorWheel) return null
        return minIndex + Math.floorMod(target - minIndex, count)
    }

    /** Moves the selection by [steps] rows and tells the listener; true when it moved. */
    private fun moveBy(steps: Int): Boolean {
        val from = clampedIndex(currentIndex)
        val to = indexAfter(from, steps) ?: return false
        if (to == from) return false
        val oldValue = currentValue
        currentIndex = to
        invalidate()
        listener?.onValueChange(this, oldValue, currentValue)
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val text = adapter?.getTextWithMaximumLength() ?: "00"
        val padding = (textPaint.textSize).roundToInt()
        val wantedWidth = textPaint.measureText(text).roundToInt() + 2 * padding + paddingLeft + paddingRight
        val wantedHeight = ((textPaint.fontSpacing * 1.6f) * wheelItemCount).roundToInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(wantedWidth, widthMeasureSpec),
            resolveSize(wantedHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val adapter = adapter ?: return
        val rowHeight = itemHeight.takeIf { it > 0 } ?: return
        val middleRow = wheelItemCount / 2
        val centerX = width / 2f
        val selected = clampedIndex(currentIndex)
        for (row in 0 until wheelItemCount) {
            val index = indexAfter(selected, row - middleRow) ?: continue
            val rowTop = row * rowHeight + dragOffset
            val baseline = rowTop + rowHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            val distance = abs(row - middleRow)
            textPaint.color = if (distance == 0) Color.BLACK else Color.GRAY
            textPaint.alpha = (255 * (1f - distance / (middleRow + 1f))).roundToInt().coerceIn(40, 255)
            canvas.drawText(adapter.getValue(index), centerX, baseline, textPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                lastTouchY = event.y
                dragOffset = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                dragOffset += event.y - lastTouchY
                lastTouchY = event.y
                val rowHeight = itemHeight.takeIf { it > 0 } ?: return true
                // Dragging down brings the earlier values into the middle row.
                while (dragOffset >= rowHeight) {
                    dragOffset -= rowHeight
                    if (!moveBy(-1)) dragOffset = 0f
                }
                while (dragOffset <= -rowHeight) {
                    dragOffset += rowHeight
                    if (!moveBy(1)) dragOffset = 0f
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val rowHeight = itemHeight
                // A drag of more than half a row snaps to the next value.
                if (rowHeight > 0 && abs(dragOffset) > rowHeight / 2f) {
                    moveBy(if (dragOffset > 0) -1 else 1)
                }
                dragOffset = 0f
                invalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
