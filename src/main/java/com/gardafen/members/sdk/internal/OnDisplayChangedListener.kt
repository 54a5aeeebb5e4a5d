package com.gardafen.members.sdk.internal

import android.hardware.display.DisplayManager

/**
 * A display listener that only needs display changes: added and removed displays are ignored.
 */
internal interface OnDisplayChangedListener : DisplayManager.DisplayListener {

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}
}
