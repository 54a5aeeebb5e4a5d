package com.gardafen.members.sdk.nav

/** Keys of the data a controller gets in onStart. */
enum class ScreenTransitionDataKey {
    /** The controller that was on top before. */
    FROM_CONTROLLER,
}
