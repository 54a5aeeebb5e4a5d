/*
 * Builds a text tooltip on the fly and shows it in a PopupWindow placed by screen coordinates. The
 * manager keeps at most one popup, so each show first dismisses the previous one, and dismiss
 * clears the reference.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Shows a short text in a dark rounded box above (or, without room, below) a view.
 */
class TooltipManager(private val context: Context) {

    private var popup: PopupWindow? = null

    /**
     * Shows [message] at [view]. With [needDestroyOnTouchOutside] a touch outside the tooltip
     * closes it; otherwise it stays until [dismiss].
     */
    fun showToolTip(view: View, message: String, needDestroyOnTouchOutside: Boolean) {
        dismiss()
        val density = context.resources.displayMetrics.density
        val padding = (8 * density).roundToInt()
        val text = TextView(context).apply {
            this.text = message
            setTextColor(Color.WHITE)
            setPadding(padding * 2, padding, padding * 2, padding)
            background = GradientDrawable().apply {
                setColor(TOOLTIP_COLOR)
                cornerRadius = 6 * density
            }
        }
        // Measuring with unspecified specs gives the text's natural height before it is shown. The
        // placement below needs measuredHeight, which stays 0 without this call.
        text.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val window = PopupWindow(
            text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false
        )
        window.isOutsideTouchable = needDestroyOnTouchOutside
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Tapping the tooltip itself closes it, whichever touch-outside mode was chosen.
        text.setOnClickListener { dismiss() }
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // For a view at y=300 and a 120px tooltip this gives 180, so the tooltip sits above the
        // view. At y=80 the result is -40, and the tooltip goes below, at 80 plus the view's
        // height.
        val above = location[1] - text.measuredHeight
        val y = if (above > 0) above else location[1] + view.height
        window.showAtLocation(view, Gravity.TOP or Gravity.START, location[0], y)
        popup = window
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    private companion object {
        const val TOOLTIP_COLOR = 0xE6202222.toInt()
    }
}
