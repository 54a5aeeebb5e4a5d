/*
 * Maps color names, hex strings and configured brand overrides to ARGB ints, and builds the
 * state-dependent drawables and color state lists used by inputs, chips and radio buttons. Named
 * colors resolve through colorForColorString, which falls back to a light-blue resource. The five
 * brand and error helpers prefer a color configured on ApiInstance and use a resource color only
 * when that is null. Hex parsing goes through colorFromHex, which logs and returns the caller's
 * fallback on bad input. The state-list builders put the most specific states first, because a
 * ColorStateList picks the first entry whose states all match.
 */
package com.gardafen.members.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import com.gardafen.graphics.highlightColor
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.extensions.getColorCompat
import com.gardafen.ui.NumberUtils
import kotlin.jvm.JvmStatic

object ColorUtils {
    /**
     * determine the color that will be used for a given color string configuration.
     * If the given string does not match a configuration, the light blue color will be returned.
     *
     * @param c Context used for color lookup
     * @param colorString String to determine the color from
     * @return an int representing the color for the given configuration.
     */
    @JvmStatic
    fun colorForColorString(c: Context, colorString: String?): Int {
        // Starting from the resource rather than lightBlueColor means a null, empty or unmatched
        // name ignores any configured tertiary override.
        var color = c.getColorCompat(R.color.lightBlueColor)
        if (!colorString.isNullOrEmpty()) {
            // Names are compared exactly and in order, and only yellow, cyan and orange ignore
            // case, so "White" falls to the default while "YELLOW" resolves.
            color = if (colorString == "lightBlue") {
                lightBlueColor(c)
            } else if (colorString == "gray") {
                c.getColorCompat(R.color.secondaryGrayColor)
            } else if (colorString == "lightGray") {
                c.getColorCompat(R.color.lightGrayColor)
            } else if (colorString == "lighterGray") {
                c.getColorCompat(R.color.lighterGrayColor)
            } else if (colorString == "darkGray") {
                c.getColorCompat(R.color.darkGrayColor)
            } else if (colorString == "messageCellGray") {
                c.getColorCompat(R.color.messageCellGrayColor)
            } else if (colorString == "semiTransparentWhite") {
                // A literal ARGB value with alpha 0x33 over white; it fits in Int because its top
                // byte is below 0x80.
                0x33FFFFFF
            } else if (colorString == "purple") {
                // purple and primary are aliases that both follow the configured primary color.
                brandPrimaryColor(c)
            } else if (colorString == "primary") {
                brandPrimaryColor(c)
            } else if (colorString == "green") {
                lightGreenColor(c)
            } else if (colorString == "greenAccessible") {
                c.getColorCompat(R.color.lightGreenAccessible)
            } else if (colorString == "white") {
                Color.WHITE
            } else if (colorString == "black") {
                Color.BLACK
            } else if (colorString == "clear") {
                // Alpha is zero, so this is fully transparent and the RGB part has no visible
                // effect.
                0x00FFFFFF
            } else if (colorString == "error") {
                errorYellowColor(c)
            } else if (colorString == "errorText") {
                errorTextColor(c)
            } else if (colorString == "cvsRed") {
                c.getColorCompat(R.color.cvs_red)
            } else if (colorString == "red") {
                Color.RED
            } else if (colorString == "partner_healthiestyou_orange") {
                // Values with the top bit set exceed Int, so they are written as Long and
                // converted with toInt.
                0xfff57c00.toInt()
            } else if (colorString == "fieldTitleLabelTextColor") {
                c.getColorCompat(R.color.fieldTitleLabelTextColor)
            } else if (colorString.contains("0x")) {
                colorFromHex(colorString, color)
            } else if (colorString.equals("yellow", ignoreCase = true)) {
                Color.YELLOW
            } else if (colorString.equals("cyan", ignoreCase = true)) {
                Color.CYAN
            } else if (colorString.equals("orange", ignoreCase = true)) {
                0xffffb600.toInt()
            } else {
                color
            }
        }
        return color
    }

    @JvmStatic
    fun lightBlueColor(c: Context): Int {
        // The ApiInstance override is used whenever it is non-null; the green, primary and error
        // helpers below follow the same pattern.
        return ApiInstance.tertiaryColor?.toInt()
            ?: c.getColorCompat(R.color.lightBlueColor)
    }

    fun lightGreenColor(c: Context): Int {
        return ApiInstance.secondaryColor?.toInt()
            ?: c.getColorCompat(R.color.lightGreenColor)
    }

    @JvmStatic
    fun brandPrimaryColor(c: Context): Int {
        return ApiInstance.primaryColor?.toInt()
            ?: c.getColorCompat(R.color.brandPurpleColor)
    }

    @JvmStatic
    fun errorYellowColor(c: Context): Int {
        return ApiInstance.errorColor?.toInt()
            ?: c.getColorCompat(R.color.errorYellowColor)
    }

    @JvmStatic
    fun errorTextColor(c: Context): Int {
        // Unlike the helpers above, this override is returned without a toInt conversion.
        return ApiInstance.errorTextColor
            ?: c.getColorCompat(R.color.error_text)
    }

    @ColorInt
    @JvmStatic
    fun colorFromHex(colorHex: String, @ColorInt fallback: Int): Int =
        colorHex.replace(Regex("(?m)^(0x|#)"), "").runCatching {
            when (length) {
                6 -> {
                    val r = substring(0, 2).toInt(16)
                    val g = substring(2, 4).toInt(16)
                    val b = substring(4, 6).toInt(16)
                    Color.rgb(r, g, b)
                }

                8 -> {
                    val a = substring(0, 2).toInt(16)
                    val r = substring(2, 4).toInt(16)
                    val g = substring(4, 6).toInt(16)
                    val b = substring(6, 8).toInt(16)
                    Color.argb(a, r, g, b)
                }

                else -> error("Hex color length must be of size 6 or 8 [$colorHex]")
            }
        }.onFailure {
            // Any throw in the block, whether a wrong length from error or a NumberFormatException
            // from toInt, is logged and replaced by fallback, so the caller never sees an
            // exception.
            Logger.TDLogE(ColorUtils::class.java, "error parsing HEX color: ${it.message}")
        }.getOrDefault(fallback)

    @JvmStatic
    fun getHighlightColor(source: Int): Int {
        // Delegates to the highlightColor extension; ButtonUtils uses it for buttons that are
        // neither primary nor secondary.
        return source.highlightColor()
    }

    @JvmStatic
    fun blendColor(color1: Int, color2: Int, frac: Float): Int {
        // A frac of 0 returns color1, 1 returns color2, and 0.5 mixes each ARGB channel halfway.
        return androidx.core.graphics.ColorUtils.blendARGB(color1, color2, frac)
    }

    /**
     * Set the cursor color for [fieldToChange]
     * @param newColor color string for predefined colors. This currently is a subset of colors provided.
     */
    @JvmStatic
    @SuppressLint("DiscouragedPrivateApi")
    fun setCursorColor(fieldToChange: EditText, newColor: String?) {
        val cursorDrawableRes: Int = getCursorResource(newColor)
        // From API 29 the public setter exists; older versions write the private TextView field
        // mCursorDrawableRes by reflection, and any failure is only logged, leaving the cursor
        // unchanged.
        if (Build.VERSION.SDK_INT >= 29) {
            fieldToChange.setTextCursorDrawable(cursorDrawableRes)
        } else {
            try {
                val f = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                f.isAccessible = true
                f[fieldToChange] = cursorDrawableRes
            } catch (e: Exception) {
                Logger.TDLogD(this, e.message)
            }
        }
    }

    private fun getCursorResource(s: String?): Int {
        // Blue is the result for null and for any name other than purple or green.
        var cursorRes: Int = R.drawable.gardafen_cursor_blue
        ApiInstance.useDesignPulseRev1()
        if (s != null) {
            if (s == "purple") {
                cursorRes = R.drawable.gardafen_cursor_purple
            } else if (s == "green") {
                cursorRes = R.drawable.gardafen_cursor_green
            }
        }
        return cursorRes
    }

    fun createForegroundDrawable(
        pressedColor: Int = withAlpha(Color.BLACK, .35f),
        focusedColor: Int = withAlpha(0xff0060fc.toInt(), .20f)
    ): Drawable {
        val gd = GradientDrawable()
        // Because the first matching entry wins, a view that is both focused and pressed shows
        // focusedColor, and the empty set last makes every other state transparent.
        gd.setColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ), intArrayOf(focusedColor, pressedColor, Color.TRANSPARENT)
            )
        )
        return gd
    }

    fun createChipContentColorStateList(): ColorStateList {
        // Disabled comes first so a disabled chip keeps its disabled color even when focused. A
        // negative attribute means the state is absent. 0xFF0060FC is the same blue as the chip
        // stroke.
        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ), intArrayOf(0xff696b6b.toInt(), 0xff0060fc.toInt(), 0xff0060fc.toInt(), 0xff565757.toInt())
        )
    }

    fun createChipBackgroundDrawable(
        cornerRadius: Float = 0f,
        isErrorStatus: Boolean = false
    ): GradientDrawable {
        val gd = GradientDrawable().apply {
            // Focused and pressed strokes come before the default entry, so isErrorStatus only
            // changes the stroke in the default state.
            val strokeColorStateList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ), intArrayOf(
                    0xff0060fc.toInt(),
                    0xff0060fc.toInt(),
                    if (isErrorStatus) 0xffc9311a.toInt() else 0xffe5e8e8.toInt()
                )
            )
            // Disabled is checked first, as in the chip content colors, so a disabled chip keeps
            // its fill even when focused.
            val backgroundColorStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ), intArrayOf(0xffe5e8e8.toInt(), 0xffe2f3ff.toInt(), 0xffe2f3ff.toInt(), 0xfff7f9f9.toInt())
            )
            this.cornerRadius = cornerRadius
            setColor(backgroundColorStateList)
            // The stroke width is one density-independent pixel converted to pixels, and its color
            // follows the same focus and press states as the fill.
            setStroke(NumberUtils.dpToPx(1), strokeColorStateList)
        }
        return gd
    }

    fun createRadioButtonColorStateList(c: Context): ColorStateList {
        // Checked buttons take the brand primary color, so they follow any configured primary
        // override, and every other state uses the gray resource.
        return ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(
                brandPrimaryColor(c),
                c.getColor(R.color.grayColor)
            )
        )
    }

    /**
     *  @param i Color to make transparent
     *  @param factor of 0-1.  0 = opaque, 1 = transparent
     */
    @JvmStatic
    fun transparentColor(i: Int, factor: Float): Int {
        // Alpha is 255 times one minus factor, truncated: a factor of 0 keeps 255, 0.25 gives 191
        // and 1 gives 0. A factor outside 0 to 1 yields an alpha outside 0 to 255.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(i, (255 * (1.0f - factor)).toInt())
    }
}
