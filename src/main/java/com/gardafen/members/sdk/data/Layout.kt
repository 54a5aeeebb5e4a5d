package com.gardafen.members.sdk.data

import androidx.annotation.ColorInt
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.views.Padding

/**
 * A size given by the backend: [value] in the unit [type].
 */
class LayoutSize(
    val type: SizeType,
    val value: Float,
)

/**
 * How a field is laid out and drawn (see ScreenParser for the JSON keys). As an entry of a
 * container's fieldLayouts it also holds the nested fields in [containerFields].
 */
class Layout {
    var width: LayoutSize? = null
    var height: LayoutSize? = null
    var cornerRadius: Float? = null
    var borderThickness: Float? = null
    @ColorInt
    var borderColor: Int? = null
    var backgroundColor: String? = null
    var innerPadding: Padding? = null
    var aspectRatio: Float? = null
    var textAlign: TextAlign? = null

    /** Font name ("regular", "medium", "bold", "light"...), text size in sp and line height in sp. */
    var font: String? = null
    var fontSize: Float? = null
    var lineHeight: Float? = null

    var containerFields: List<Field>? = null

    /**
     * A copy holding [containerFields] as its nested fields.
     */
    fun copyWith(containerFields: List<Field>?): Layout =
        Layout().also {
            it.width = width
            it.height = height
            it.cornerRadius = cornerRadius
            it.borderThickness = borderThickness
            it.borderColor = borderColor
            it.backgroundColor = backgroundColor
            it.innerPadding = innerPadding?.let { p -> Padding(p.left, p.top, p.right, p.bottom) }
            it.aspectRatio = aspectRatio
            it.textAlign = textAlign
            it.font = font
            it.fontSize = fontSize
            it.lineHeight = lineHeight
            it.containerFields = containerFields
        }
}
