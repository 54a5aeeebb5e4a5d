package com.gardafen.members.sdk.utils

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Helpers that build the small parts of form fields.
 */
object FormFields {

    private const val ICON_SIZE_DP = 24

    /**
     * An icon view showing the drawable named [resourceName], sized 24dp with
     * LinearLayout.LayoutParams; null when no drawable has that name.
     */
    @JvmStatic
    fun getImageViewForResourceName(context: Context, resourceName: String?): ImageView? {
        val resId = Misc.getImageResourceId(context, resourceName)
        if (resId == 0) {
            return null
        }
        val size = DimensionUtils.dpToPx(context, ICON_SIZE_DP)
        return ImageView(context).apply {
            setImageResource(resId)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(size, size)
        }
    }
}
