/*
 * Keeps the link being pressed in pressedSpan across one gesture. A down event records and selects
 * the span under the finger, and a move off that span cancels the press. An up event clicks the
 * span only when the finger is still on it.
 */
package com.gardafen.members.sdk.utils

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Opens a link span when it is pressed and released; the span is selected while pressed. A touch
 * outside any link is left to the view (its own click listener).
 */
open class LinkTouchMovementMethod : LinkMovementMethod() {

    private var pressedSpan: ClickableSpan? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressedSpan = spanAt(widget, buffer, event)
                pressedSpan?.let {
                    Selection.setSelection(buffer, buffer.getSpanStart(it), buffer.getSpanEnd(it))
                }
                return pressedSpan != null
            }
            MotionEvent.ACTION_MOVE -> {
                val span = spanAt(widget, buffer, event)
                // Once the finger leaves the span, the press is dropped for the rest of the
                // gesture; moving back onto the span does not restore it, because pressedSpan
                // stays null.
                if (pressedSpan != null && span != pressedSpan) {
                    pressedSpan = null
                    Selection.removeSelection(buffer)
                }
                return pressedSpan != null
            }
            MotionEvent.ACTION_UP -> {
                val span = pressedSpan
                pressedSpan = null
                Selection.removeSelection(buffer)
                if (span != null && spanAt(widget, buffer, event) == span) {
                    span.onClick(widget)
                    return true
                }
                return false
            }
            else -> {
                // Any other action, such as a cancel, clears the press so that a later up event
                // cannot click a stale span.
                pressedSpan = null
                Selection.removeSelection(buffer)
                return false
            }
        }
    }

    protected fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): ClickableSpan? {
        val layout = widget.layout ?: return null
        // View coordinates become layout coordinates by subtracting the padding and adding the
        // scroll; for example, a touch at x=50 with 16px left padding and no scroll maps to x=34.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        return buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }
}
