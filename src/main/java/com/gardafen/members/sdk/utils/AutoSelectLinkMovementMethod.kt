package com.gardafen.members.sdk.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * For texts whose links are app actions (call, open a screen) with no span of their own: touches
 * on a link span open it, every other touch goes to the view, whose click runs the field's action.
 */
class AutoSelectLinkMovementMethod private constructor() : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val layout = widget.layout ?: return false
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        val hasSpan = buffer.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()
        return if (hasSpan) super.onTouchEvent(widget, buffer, event) else false
    }

    companion object {
        private val sharedInstance by lazy { AutoSelectLinkMovementMethod() }

        @JvmStatic
        fun getInstance(): AutoSelectLinkMovementMethod = sharedInstance
    }
}
