package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * The SDK's image button; it centres its image and keeps it inside the button's padding.
 */
open class TDImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs) {

    init {
        scaleType = ScaleType.CENTER_INSIDE
    }
}
