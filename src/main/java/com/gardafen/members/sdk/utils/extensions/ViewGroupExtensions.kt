/*
 * Helpers that walk a ViewGroup's children with the androidx iterator: one removes the children
 * matching a predicate, and the other tests whether any child matches.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.View
import android.view.ViewGroup

import androidx.core.view.iterator

inline fun ViewGroup.removeAll(crossinline predicate: (View) -> Boolean): Boolean {
    var removed = false
    iterator().apply {
        forEachRemaining { view ->
            if (predicate(view)) {
                // Removing through the iterator keeps its position valid as the later children
                // shift down.
                remove()
                removed = true
            }
        }
    }
    return removed
}

inline fun ViewGroup.any(predicate: (View) -> Boolean): Boolean {
    return iterator().run {
        for (v in this) {
            if (predicate(v)) {
                // Stops at the first match, and a group with no children returns false.
                return true
            }
        }
        false
    }
}
