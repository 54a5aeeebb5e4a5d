package com.gardafen.members.sdk.utils

/**
 * The look of a button: PRIMARY has the brand colour, SECONDARY is white with a border, OTHER is
 * any other colour.
 */
enum class ButtonType {
    PRIMARY,
    SECONDARY,
    OTHER
}
