package com.gardafen.permission

/**
 * Told when the member grants or denies a permission another part of the app asked for.
 */
interface PermissionConsumer {
    fun onPermissionGranted(type: PermissionType)

    fun onPermissionDenied(type: PermissionType)
}
