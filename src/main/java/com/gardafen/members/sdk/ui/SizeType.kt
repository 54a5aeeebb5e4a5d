package com.gardafen.members.sdk.ui

/**
 * Unit of a layout width or height: DP is a fixed size in density-independent pixels, PERCENT a
 * share of the parent.
 */
enum class SizeType {
    DP,
    PERCENT
}
