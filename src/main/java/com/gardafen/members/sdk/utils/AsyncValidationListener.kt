package com.gardafen.members.sdk.utils

/**
 * Told how the server validation of a field's value goes (see AsyncValidator).
 */
interface AsyncValidationListener {

    /** A request for [value] has been sent. */
    fun onValidationStarted(value: String?)

    /** The server accepted [value]. */
    fun onValidationSuccess(value: String?)

    /** The server refused the value with [error]. */
    fun onValidationError(error: String?)

    /** The request failed; [error] is the text shown to the user. */
    fun onValidationFailed(error: String?)
}
