package com.gardafen.members.sdk.utils.extensions

import android.content.Context

/** The id of the app's drawable of that name (e.g. "chat_avatar"), or 0 when there is none. */
fun getDrawableIdByName(context: Context, name: String): Int =
    context.resources.getIdentifier(name, "drawable", context.packageName)
