/*
 * Backs a FrameLayout with one GradientDrawable whose corner radius and fill colour can change at
 * run time; clipping to its outline keeps child views inside the rounded corners.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.gardafen.ui.NumberUtils

/**
 * A frame with rounded corners that clips its children to them. Its background colour keeps the
 * rounded shape.
 */
open class CardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val shape = GradientDrawable()

    /**
     * Starts at 12dp in pixels; setting it reshapes the drawable and invalidates so the new radius
     * is redrawn.
     */
    var cornerRadius: Float = NumberUtils.dpToPx(DEFAULT_CORNER_RADIUS_DP)
        set(value) {
            field = value
            shape.cornerRadius = value
            invalidate()
        }

    init {
        shape.cornerRadius = cornerRadius
        background = shape
        // The outline comes from the GradientDrawable background, so children are cut along its
        // rounded corners.
        clipToOutline = true
    }

    /**
     * Colours the shape rather than installing a plain colour drawable, which would drop the
     * rounded corners and the clipping.
     */
    override fun setBackgroundColor(color: Int) {
        shape.setColor(color)
        background = shape
    }

    private companion object {
        const val DEFAULT_CORNER_RADIUS_DP = 12f
    }
}
