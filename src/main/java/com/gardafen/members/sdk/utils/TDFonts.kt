package com.gardafen.members.sdk.utils

import android.content.res.Resources
import android.util.TypedValue
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.TextTypography

/**
 * The SDK's fonts with their sizes (in pixels, from sp at the system's scale).
 */
object TDFonts {

    private fun font(name: String, sizeSp: Float): TDFont = TDFont(
        TextTypography.fontNamed(name).typeface,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, Resources.getSystem().displayMetrics)
    )

    /** Running text. */
    @JvmStatic
    fun regularFont(): TDFont = font("regular", 14f)

    /** Actions such as dialog buttons. */
    @JvmStatic
    fun mediumFont(): TDFont = font("medium", 16f)

    /** Dialog titles and instructions. */
    @JvmStatic
    fun lightFont(): TDFont = font("light", 16f)

    /** Text typed into or picked in a field. */
    @JvmStatic
    fun fieldBodyFont(): TDFont = font("regular", 16f)

    /** Titles above fields. */
    @JvmStatic
    fun fieldHeaderFont(): TDFont = font("medium", 14f)
}
