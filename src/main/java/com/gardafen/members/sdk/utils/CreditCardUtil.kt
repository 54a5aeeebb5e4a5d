package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.R

/**
 * Card type from the number's leading digits, and the Luhn check of a card number.
 */
object CreditCardUtil {

    enum class CardType {
        VISA,
        MASTERCARD,
        AMEX,
        DISCOVER,
        UNKNOWN
    }

    @JvmField
    val VISA_RES = R.drawable.gardafen_card_visa

    @JvmField
    val MASTERCARD_RES = R.drawable.gardafen_card_mastercard

    @JvmField
    val AMEX_RES = R.drawable.gardafen_card_amex

    @JvmField
    val DISCOVER_RES = R.drawable.gardafen_card_discover

    /**
     * Visa starts with 4; Mastercard with 51-55 or 2221-2720; Amex with 34 or 37; Discover with
     * 6011, 644-649 or 65. Spaces and other non-digits are ignored.
     */
    @JvmStatic
    fun getCardType(number: String): CardType {
        val digits = number.filter { it.isDigit() }
        if (digits.isEmpty()) return CardType.UNKNOWN
        val two = digits.take(2).toIntOrNull() ?: -1
        val three = digits.take(3).toIntOrNull() ?: -1
        val four = digits.take(4).toIntOrNull() ?: -1
        return when {
            digits.startsWith("4") -> CardType.VISA
            digits.length >= 2 && two in 51..55 -> CardType.MASTERCARD
            digits.length >= 4 && four in 2221..2720 -> CardType.MASTERCARD
            digits.length >= 2 && (two == 34 || two == 37) -> CardType.AMEX
            digits.length >= 4 && four == 6011 -> CardType.DISCOVER
            digits.length >= 3 && three in 644..649 -> CardType.DISCOVER
            digits.length >= 2 && two == 65 -> CardType.DISCOVER
            else -> CardType.UNKNOWN
        }
    }

    /**
     * True when the number (spaces allowed) has 13 to 19 digits, only digits, and passes the Luhn
     * check.
     */
    @JvmStatic
    fun isCardNumberValid(number: String): Boolean {
        val digits = number.replace(" ", "")
        if (digits.length !in 13..19 || !digits.all { it.isDigit() }) return false
        var sum = 0
        var double = false
        for (i in digits.length - 1 downTo 0) {
            var d = digits[i] - '0'
            if (double) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            double = !double
        }
        return sum % 10 == 0
    }
}
