package com.gardafen.members.sdk.api

/**
 * A failed backend call: the text of the backend's error answer, or a generic message when the
 * call got no usable answer. Callers show errorString to the user.
 */
class Error(val errorString: String) {
    override fun toString(): String = errorString
}
