package com.gardafen.members.sdk.utils

import android.view.View

/**
 * Sets the description that accessibility services and UI tests read for this view, named by
 * [context] (for example "Field error" for the error line of a form field).
 */
fun View.setContentDescription(context: String) {
    contentDescription = context
}
