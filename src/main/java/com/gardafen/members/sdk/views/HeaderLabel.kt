package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.core.view.ViewCompat

/**
 * A bold text label that accessibility services announce as a heading.
 */
open class HeaderLabel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TDTextView(context, attrs) {

    init {
        setTypeface(typeface, Typeface.BOLD)
        ViewCompat.setAccessibilityHeading(this, true)
    }
}
