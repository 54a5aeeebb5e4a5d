package com.gardafen.members.sdk.ui

/**
 * How a dialog leaves the screen.
 */
enum class ExitAnimationStyle {
    NONE,
    FADE,
    SLIDE_TO_BOTTOM,
    SLIDE_TO_TOP
}
