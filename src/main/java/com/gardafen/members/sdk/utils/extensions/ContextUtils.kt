package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import androidx.annotation.DrawableRes

/**
 * Helpers that read the app's resources.
 */
object ContextUtils {

    /** The id of the app's drawable named [name], or 0 when there is none. */
    @DrawableRes
    @JvmStatic
    fun getDrawableIdByName(context: Context, name: String): Int =
        if (name.isEmpty()) 0 else context.resources.getIdentifier(name, "drawable", context.packageName)
}
