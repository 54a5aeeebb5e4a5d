package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

/**
 * The root of a screen's view. Views added to it may come with RelativeLayout params (its rules
 * apply) or with FrameLayout params, whose gravity then places them as the matching rules do,
 * e.g. Gravity.BOTTOM as ALIGN_PARENT_BOTTOM.
 */
class ScreenRootLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        val params = super.generateLayoutParams(lp) as LayoutParams
        if (lp is FrameLayout.LayoutParams && lp.gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            when (lp.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> params.addRule(ALIGN_PARENT_BOTTOM)
                Gravity.CENTER_VERTICAL -> params.addRule(CENTER_VERTICAL)
            }
            when (Gravity.getAbsoluteGravity(lp.gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> params.addRule(ALIGN_PARENT_RIGHT)
                Gravity.CENTER_HORIZONTAL -> params.addRule(CENTER_HORIZONTAL)
            }
        }
        return params
    }
}
