/*
 * Keeps the height of each shown bottom view by id and, after every show or hide, asks the
 * callback to move its view by the negated tallest height, or by 0 when none remain.
 */
package com.gardafen.members.sdk.utils

import android.util.SparseArray
import androidx.core.util.valueIterator

internal class BottomElevationCalculator(
    private val elevationCallback: ElevationCallback,
) : ConnectedViewCallback {
    private val elevations = SparseArray<Float>()

    override fun onShowView(id: Int, viewHeight: Float, duration: Long?) {
        // Showing an id again replaces its stored height rather than adding a second entry.
        elevations.put(id, viewHeight)
        elevations.valueIterator().asSequence().maxOrNull().let { height ->
            elevationCallback.moveView(-(height ?: 0.0f), duration)
        }
    }

    override fun onHideView(id: Int, duration: Long?) {
        elevations.remove(id)
        elevations.valueIterator().asSequence().maxOrNull().let { height ->
            elevationCallback.moveView(-(height ?: 0.0f), duration)
        }
    }

    interface ElevationCallback {
        fun moveView(height: Float, duration: Long? = null)
    }
}
