package com.gardafen.members.sdk.utils.extensions

import android.util.Size

/**
 * Sizes used as defaults.
 */
object AndroidSizeUtils {

    /** A size of 0 × 0. */
    @JvmField
    val EMPTY_SIZE: Size = Size(0, 0)
}
