package com.gardafen.members.sdk.views.chat

import android.view.View

/** The line under a message: "<sender> · <time>", or whichever of the two there is. */
fun formatDetailsText(bubble: View, participantName: String?, timestamp: String?): CharSequence =
    listOfNotNull(
        participantName?.takeIf { it.isNotBlank() },
        timestamp?.takeIf { it.isNotBlank() },
    ).joinToString(" \u00B7 ")
