package com.gardafen.members.sdk.utils

/**
 * Told when a view that sits at the bottom of the screen is shown or hidden, so other views can
 * make room for it. [id] tells the views apart; [duration] is the length of the move in ms, or
 * null for the default.
 */
interface ConnectedViewCallback {
    fun onShowView(id: Int, viewHeight: Float, duration: Long? = null)
    fun onHideView(id: Int, duration: Long? = null)
}
