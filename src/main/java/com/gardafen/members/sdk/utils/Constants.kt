package com.gardafen.members.sdk.utils

import android.Manifest

object Constants {
    /** Permissions a video visit needs. */
    @JvmField
    val VIDEO_PERMISSIONS: List<String> = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
}
