package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.extensions.setTypography

/**
 * Shows how many characters a text area holds: "count/max" when there is a maximum, else the
 * count alone. Below the minimum or above the maximum the count is shown in the error colour.
 */
class CharacterCounter(
    context: Context,
    private val minLength: Int?,
    private val maxLength: Int?
) : AppCompatTextView(context) {

    private var normalColor: Int? = null

    init {
        gravity = Gravity.END
        setTypography(Typography.Body.SMALL)
        updateCount(0)
    }

    override fun setTextColor(color: Int) {
        normalColor = color
        super.setTextColor(color)
    }

    fun updateCount(count: Int) {
        text = if (maxLength != null) "$count/$maxLength" else "$count"
        val outOfRange = (minLength != null && count in 1 until minLength) ||
                (maxLength != null && count > maxLength)
        val color = if (outOfRange) ERROR_COLOR else normalColor
        color?.let { super.setTextColor(it) }
    }

    private companion object {
        private const val ERROR_COLOR = -3591910
    }
}
