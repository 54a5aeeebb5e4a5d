package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

/**
 * The root of a screen's view. Views added to it may come with RelativeLayout params (its rules
 * apply) or with FrameLayout params, whose Gravity.BOTTOM then places them as ALIGN_PARENT_BOTTOM
 * does.
 */
class ScreenRootLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        val params = super.generateLayoutParams(lp) as LayoutParams
        if (lp is FrameLayout.LayoutParams && (lp.gravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            params.addRule(ALIGN_PARENT_BOTTOM)
        }
        return params
    }
}
