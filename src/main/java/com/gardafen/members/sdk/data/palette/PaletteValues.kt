package com.gardafen.members.sdk.data.palette

/**
 * The colour roles a palette can set. [key] is the role's name in a palette's JSON.
 */
enum class PaletteValues(val key: String) {
    ACTIVE("active"),
    BORDER("border"),
    BACKGROUND("background"),
    SELECTED_BORDER("selectedBorder"),
    SELECTED_BACKGROUND("selectedBackground"),
    DEFAULT("default"),
    TEXT("text"),
    TEXT_INPUT("textInput"),
    TEXT_INPUT_OUTLINE("textInputOutline"),
    SEPARATOR("separator"),
    DISABLED("disabled"),
    FAST_SCROLL("fastScroll"),
    ARROW("arrow"),
    ACTION_TEXT("actionText"),
    ACTION_DISABLE_TEXT("actionDisableText"),
    TIMESTAMP("timestamp"),
    AVATAR_BACKGROUND("avatarBackground"),
    AVATAR_TEXT("avatarText")
}
