package com.gardafen.members.sdk.ui

/**
 * The SDK's text styles, used where a field's layout sets no typography of its own.
 */
object Typography {

    /** Text typed into, or chosen in, form fields. */
    object Input {
        @JvmField
        val DEFAULT = TextTypography(TextTypography.fontNamed("regular"), 16f)

        @JvmField
        val STRONG = TextTypography(TextTypography.fontNamed("medium"), 16f)
    }

    /** Button titles. */
    object Button {
        @JvmField
        val BOLD = TextTypography(TextTypography.fontNamed("bold"), 16f)
    }

    /** Running text. */
    object Body {
        @JvmField
        val SMALL = TextTypography(TextTypography.fontNamed("regular"), 14f)
    }
}
