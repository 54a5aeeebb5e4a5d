package com.gardafen.members.sdk.ui

/**
 * How a dialog comes onto the screen.
 */
enum class EnterAnimationStyle {
    NONE,
    FADE,
    SLIDE_FROM_BOTTOM,
    SLIDE_FROM_TOP
}
