/*
 * Direction of a navigation step: forward or backward.
 */
package com.gardafen.members.sdk.data

enum class NavigationDirection {
    FORWARD,
    BACKWARD,
}
