@file:JvmName("GardafenViewUtils")

package com.gardafen.members.sdk.utils

import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes

/**
 * The nearest ancestor of this view with the id [id], or null when none has it.
 */
fun View.findParentViewGroupWithId(@IdRes id: Int): ViewGroup? {
    var parent = this.parent
    while (parent is ViewGroup) {
        if (parent.id == id) return parent
        parent = parent.parent
    }
    return null
}
