package com.gardafen.members.sdk.ui

/**
 * How a dialog swaps its old content for new content.
 */
enum class TransitionStyle {
    NONE,
    SLIDE,
    FADE
}
