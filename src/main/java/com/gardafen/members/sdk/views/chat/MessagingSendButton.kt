package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import com.gardafen.members.sdk.R

/** The send button of a message room's prompt, tinted by whether it is enabled. */
@SuppressLint("ViewConstructor")
class MessagingSendButton(
    context: Context,
    @ColorInt private val enabledColor: Int,
    @ColorInt private val disabledColor: Int,
) : AppCompatImageView(context) {

    init {
        setImageResource(R.drawable.gardafen_ic_send)
        updateTint()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateTint()
    }

    private fun updateTint() {
        setColorFilter(if (isEnabled) enabledColor else disabledColor)
    }
}
