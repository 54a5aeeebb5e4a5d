package com.gardafen.ui

import android.content.Context
import androidx.annotation.DimenRes

object DimensionUtils {

    /** A dimension resource in whole pixels. */
    @JvmStatic
    fun dpResToPx(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)
}
