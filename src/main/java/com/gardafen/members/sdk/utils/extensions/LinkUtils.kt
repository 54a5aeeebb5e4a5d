/*
 * Link URL constants and checks; bold links need an exact URL match, while internal actions match
 * by prefix, and both need a non-blank url and string.
 */
@file:JvmName("LinkUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Link

const val LINK_URL_BOLD = "http://bold"
const val LINK_URL_CALL = "http://gardafen/action/call"
const val LINK_URL_SCREEN = "http://gardafen/action/screen"

fun Link.isValid() = !url.isNullOrBlank() && !string.isNullOrBlank()

fun Link.isBold() = isValid() && url == LINK_URL_BOLD

fun Link.isInternalAction(): Boolean {
    return !url.isNullOrBlank() && !string.isNullOrBlank() && (url!!.startsWith(LINK_URL_CALL) || url!!.startsWith(LINK_URL_SCREEN))
}
