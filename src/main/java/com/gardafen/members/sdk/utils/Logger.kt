/*
 * Forwards each call to android.util.Log at a fixed level, with the tag resolved by tagOf and a
 * null message logged as the text "null".
 */
package com.gardafen.members.sdk.utils

import android.util.Log

/**
 * Log calls tagged with the caller: the text itself for a String tag, else the simple class name.
 */
object Logger {

    private const val DEFAULT_TAG = "Gardafen"

    private fun tagOf(tag: Any?): String = when (tag) {
        // A null tag falls back to DEFAULT_TAG; an anonymous class, whose simple name is empty, is
        // tagged with its full name instead.
        null -> DEFAULT_TAG
        is String -> tag
        is Class<*> -> tag.simpleName
        else -> tag.javaClass.simpleName.ifEmpty { tag.javaClass.name }
    }

    @JvmStatic
    fun TDLogE(tag: Any?, message: String?) {
        Log.e(tagOf(tag), message ?: "null")
    }

    @JvmStatic
    fun TDLogI(tag: Any?, message: String?) {
        Log.i(tagOf(tag), message ?: "null")
    }

    @JvmStatic
    fun TDLogV(tag: Any?, message: String?) {
        Log.v(tagOf(tag), message ?: "null")
    }

    @JvmStatic
    fun TDLogD(tag: Any?, message: String?) {
        Log.d(tagOf(tag), message ?: "null")
    }

    @JvmStatic
    fun TDLogW(tag: Any?, message: String?) {
        Log.w(tagOf(tag), message ?: "null")
    }
}
