package com.gardafen.members.sdk.utils

/**
 * A view that can show a busy indicator, e.g. the button whose action is running. The navigation
 * controller stops it once the screen the action opened has been pushed.
 */
interface IndicatorViewActions {
    fun startActivityIndicatorView()
    fun stopActivityIndicatorView()
}
