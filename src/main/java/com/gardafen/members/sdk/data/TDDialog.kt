package com.gardafen.members.sdk.data

import com.gardafen.members.sdk.ui.TransitionStyle

/**
 * A dialog a screen declares under "dialogs": a small screen of fields shown over the current one
 * with a [transition] that lasts [duration] ms (0 = the default duration).
 */
class TDDialog : Screen() {
    var duration: Long = 0L
    var transition: TransitionStyle? = null
}

/**
 * The dialog of [screen] with this name, or null.
 */
fun dialogByName(screen: Screen, name: String): TDDialog? = screen.dialogs.firstOrNull { it.name == name }
