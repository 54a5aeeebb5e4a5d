package com.gardafen.members.sdk.nav

/** How a controller came on top of the navigation stack. */
enum class ScreenActivityType {
    PUSH_SCREEN,
    POP_SCREEN,
}
