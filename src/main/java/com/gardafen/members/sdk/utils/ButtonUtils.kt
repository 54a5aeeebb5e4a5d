/*
 * Decides how a button is styled from its background color and builds its animated state drawable.
 * getButtonType sorts a button into primary, secondary or other from its fill and layout.
 * createButtonAnimationStateList then uses that type to pick fill and border colors for the
 * default, focused, pressed and disabled states. Every state shares one border thickness and
 * corner radius.
 */
@file:JvmName("ButtonUtils")

package com.gardafen.members.sdk.utils

import android.graphics.Color
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout
import kotlin.jvm.JvmOverloads

/**
 * Outside Gardafen every button is OTHER. SECONDARY needs a white background and a layout that
 * BorderStyle can resolve.
 */
fun getButtonType(bgColor: Int, layout: Layout?): ButtonType = when {
    !Misc.isGardafen(ApiInstance.getContext()) -> ButtonType.OTHER
    // Exact int equality: a brand color that differs only in alpha is not primary.
    bgColor == ColorUtils.brandPrimaryColor(ApiInstance.getContext()) -> ButtonType.PRIMARY
    bgColor == Color.WHITE && layout?.let { BorderStyle.fromLayoutOrNull(it) } != null -> ButtonType.SECONDARY
    else -> ButtonType.OTHER
}

/**
 * JvmOverloads gives Java callers versions that omit the trailing cornerRadius and layout.
 */
@JvmOverloads
fun createButtonAnimationStateList(
    defaultColor: Int,
    cornerRadius: Float = ApiInstance.getCornerRadius(), layout: Layout? = null
): AnimationViewStateListDrawable {
    // Without a layout that resolves to a border, thickness is 0 and the default border is
    // transparent.
    val border = layout?.let { BorderStyle.fromLayoutOrNull(it) }
    val type = getButtonType(defaultColor, layout)
    val isSecondaryBtn = type == ButtonType.SECONDARY
    val isPrimaryBtn = type == ButtonType.PRIMARY
    val borderThickness = border?.thickness ?: 0f
    // Primary and secondary buttons share one fixed highlight, while other buttons derive theirs
    // from their own fill.
    val highlightColor =
        if (isPrimaryBtn || isSecondaryBtn) Color.parseColor("#FF3E267F") else ColorUtils.getHighlightColor(
            defaultColor
        )
    val default = AnimationViewStateListDrawable.ViewState(
        defaultColor,
        border?.color ?: Color.TRANSPARENT,
        borderThickness,
        cornerRadius
    )
    // A pressed secondary button keeps its fill, so only its border turns to the highlight.
    val onPress = AnimationViewStateListDrawable.ViewState(
        if (isSecondaryBtn) defaultColor else highlightColor,
        highlightColor,
        borderThickness,
        cornerRadius
    )
    val onFocus = AnimationViewStateListDrawable.ViewState(
        if (isPrimaryBtn || isSecondaryBtn) Color.parseColor("#FFF0E6F4") else highlightColor,
        highlightColor,
        borderThickness,
        cornerRadius
    )
    // A disabled secondary button keeps its fill, while the others switch to a fixed disabled
    // fill.
    val disabled = AnimationViewStateListDrawable.ViewState(
        if (isSecondaryBtn) defaultColor else Color.parseColor("#FFE5E8E8"),
        Color.parseColor("#FFB3B3B3"),
        borderThickness,
        cornerRadius
    )
    return AnimationViewStateListDrawable().apply {
        addColorState(AnimationViewStateListDrawable.State.DEFAULT, default)
        addColorState(AnimationViewStateListDrawable.State.FOCUSED, onFocus)
        addColorState(AnimationViewStateListDrawable.State.PRESSED, onPress)
        addColorState(AnimationViewStateListDrawable.State.DISABLED, disabled)
    }
}
