package com.gardafen.members.sdk.views

/**
 * Space around a field or inside a layout, in dp.
 */
class Padding(
    var left: Float,
    var top: Float,
    var right: Float,
    var bottom: Float,
)
