package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc

/**
 * Checks [text] against the field's pattern (TDFieldOptionRegexValidation): field_data "regex" must
 * match the whole text. Gives (true, null) when it matches or there is no usable pattern, else
 * (false, field_data "regex_error_message", or null when none is given).
 */
fun Field.validateRegex(text: String?): Pair<Boolean, String?> {
    val pattern = Misc.fieldDataObject(this, "regex") as? String
    if (pattern.isNullOrEmpty()) return Pair(true, null)
    val regex = runCatching { Regex(pattern) }.getOrNull() ?: return Pair(true, null)
    if (regex.matches(text.orEmpty())) return Pair(true, null)
    return Pair(false, Misc.fieldDataObject(this, "regex_error_message") as? String)
}
