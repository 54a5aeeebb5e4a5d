package com.gardafen.members.sdk.utils

/**
 * A value that the backend names with [string].
 */
interface StringRepresentable {
    val string: String
}
