package com.gardafen.members.sdk.utils

import android.app.Activity
import android.graphics.Rect

object KeyboardUtil {
    /** The share of the window height the visible area must lose for the keyboard to count as open. */
    private const val KEYBOARD_MIN_SHARE = 0.15

    /**
     * Whether the soft keyboard is open: the visible area of the activity's window is at least
     * 15% shorter than its root view.
     */
    @JvmStatic
    fun isKeyboardOpen(activity: Activity?): Boolean {
        val root = activity?.window?.decorView?.rootView ?: return false
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val height = root.height
        if (height == 0) return false
        return height - visible.height() > height * KEYBOARD_MIN_SHARE
    }
}
