package com.gardafen.members.sdk.views

import android.text.TextPaint
import android.text.style.ClickableSpan
import androidx.annotation.ColorInt

/**
 * A link span drawn bold in [color], without an underline. Subclasses say what a click does.
 */
abstract class BoldClickableSpan(@ColorInt val color: Int) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isFakeBoldText = true
        ds.isUnderlineText = false
    }
}
