package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import android.graphics.Color
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.ColorUtils
import java.util.IllegalFormatException

/**
 * Localized texts, colour names and card numbers.
 */
object StringUtils {

    /**
     * The app's text for [key] (see ActivityHelper.getLocalizedString) formatted with [args]. Before
     * ApiInstance is set up the key itself is formatted.
     */
    @JvmStatic
    fun localized(key: String, vararg args: Any?): String {
        ApiInstance.activityHelper?.let { return it.getLocalizedString(key, *args) }
        if (args.isEmpty()) return key
        return try {
            String.format(key, *args)
        } catch (e: IllegalFormatException) {
            key
        }
    }

    /** As [localized]; an empty text for a null key. */
    @JvmStatic
    fun localizedOrEmpty(key: String?, vararg args: Any?): String = key?.let { localized(it, *args) } ?: ""

    /** As [localized]; the key itself when no text is found. */
    @JvmStatic
    fun localizedOrDefault(key: String, vararg args: Any?): String = localized(key, *args).ifEmpty { key }

    /**
     * The colour a backend colour string names ("#RRGGBB", "#AARRGGBB", "0xRRGGBB" or a name that
     * ColorUtils knows, like "purple" or "gray"); null when it names none.
     */
    @JvmStatic
    fun colorOrNull(colorString: String, context: Context): Int? {
        val text = colorString.trim()
        if (text.isEmpty()) return null
        if (text.startsWith("#")) {
            return runCatching { Color.parseColor(text) }.getOrNull()
        }
        val fallback = ColorUtils.colorForColorString(context, null)
        val color = ColorUtils.colorForColorString(context, text)
        return if (color != fallback || text == "lightBlue") color else null
    }

    /**
     * The digits of [number] in groups: 4-6-5 for the card type AMEX, else 4-4-4-4 (and on).
     * [cardType] is a CreditCardUtil.CardType.
     */
    @JvmStatic
    fun formatCreditCardNum(number: String, cardType: Enum<*>): String {
        val digits = number.numbersOnly()
        val groups = if (cardType.name == "AMEX") listOf(4, 6, 5) else listOf(4, 4, 4, 4)
        val parts = mutableListOf<String>()
        var start = 0
        var groupIndex = 0
        while (start < digits.length) {
            val size = groups.getOrElse(groupIndex) { 4 }
            val end = minOf(start + size, digits.length)
            parts.add(digits.substring(start, end))
            start = end
            groupIndex++
        }
        return parts.joinToString(" ")
    }

    /** True for a text that is neither blank nor "null". */
    @JvmStatic
    fun hasNoNullText(text: String?): Boolean = !text.isNullOrBlank() && text.trim() != "null"
}

/** This text localized (see [StringUtils.localized]). */
fun String.localized(vararg args: Any?): String = StringUtils.localized(this, *args)

/** This text localized (see [StringUtils.localizedOrEmpty]). */
fun String.localizedOrEmpty(vararg args: Any?): String = StringUtils.localizedOrEmpty(this, *args)

/** The colour this text names (see [StringUtils.colorOrNull]). */
fun String.colorOrNull(context: Context): Int? = StringUtils.colorOrNull(this, context)

/** Only the digits of this text. */
fun String.numbersOnly(): String = filter { it.isDigit() }

/**
 * The initials of a name: the first letters of its first and last words, upper-case ("ada
 * lovelace" gives "AL", "Ada" gives "A"); "" for a null or blank name.
 */
fun String?.getInitials(): String {
    val words = this?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
    if (words.isEmpty()) return ""
    val first = words.first().first().toString()
    val last = if (words.size > 1) words.last().first().toString() else ""
    return (first + last).uppercase()
}
