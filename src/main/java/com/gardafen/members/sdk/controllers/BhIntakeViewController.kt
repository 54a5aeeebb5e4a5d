package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.shared.BaseViewController

/**
 * The intake form a message room can be opened from. A room opened from it fetches its messages
 * again (see MessageRoomViewController.onStart).
 */
open class BhIntakeViewController : BaseViewController() {
    companion object {
        const val NAME = "BhIntakeViewController"
    }
}
