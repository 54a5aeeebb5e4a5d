package com.gardafen.members.sdk.utils.imageloader

import android.graphics.Bitmap

/** Told when an image load ends: with the bitmap shown, or as a failure. */
interface OnCompleteListener : OnFailListener {
    fun onImageLoaded(bitmap: Bitmap?)
}
