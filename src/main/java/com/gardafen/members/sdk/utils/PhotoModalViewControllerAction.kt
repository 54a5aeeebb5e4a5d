package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Photo

/**
 * Receives the photo that the photo modal (PhotoModalViewController) finished with. The modal
 * finds it under "photo_modal_action_data" in its screen data.
 */
interface PhotoModalViewControllerAction {

    /**
     * @param photo the photo, with its server uuid once uploaded, and the title the user gave it
     * @param dontUpload true when the photo was handed back without an upload
     * @param oldPhotoUUID the uuid of the photo this one replaces (an edited photo), if any
     */
    fun photoModalDidFinishWithImage(photo: Photo, dontUpload: Boolean, oldPhotoUUID: String? = null)
}
