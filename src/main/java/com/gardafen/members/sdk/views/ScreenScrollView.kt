package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * The scroll view that holds a screen's items. Scrolling by touch can be switched off while a
 * transition or an overlay (search results) runs; scrolling in code still works.
 */
open class ScreenScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs) {

    var isScrollEnabled = true
        private set

    private var tableRowImpressionsListener: (() -> Unit)? = null

    fun disableScroll() {
        isScrollEnabled = false
    }

    fun enableScroll() {
        isScrollEnabled = true
    }

    /**
     * [listener] runs once, the first time the user scrolls the screen's rows into view after it
     * is set.
     */
    fun setTableRowImpressionsListener(listener: () -> Unit) {
        tableRowImpressionsListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (t != oldt) {
            tableRowImpressionsListener?.let {
                tableRowImpressionsListener = null
                it.invoke()
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        isScrollEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        isScrollEnabled && super.onTouchEvent(ev)
}
