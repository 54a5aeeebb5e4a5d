package com.gardafen.members.sdk.utils

import android.view.View

/**
 * Sets the description that accessibility services and UI tests read for this view, named by
 * [description] (for example "Field error" for the error line of a form field).
 */
fun View.setContentDescription(description: String) {
    contentDescription = description
}
