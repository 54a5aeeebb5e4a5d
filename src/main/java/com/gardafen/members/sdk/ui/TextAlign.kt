package com.gardafen.members.sdk.ui

/**
 * Horizontal alignment of a field's text, as a field layout gives it.
 */
enum class TextAlign {
    LEFT,
    CENTER,
    RIGHT
}
