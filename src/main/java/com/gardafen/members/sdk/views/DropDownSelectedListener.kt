package com.gardafen.members.sdk.views

/**
 * Told when the user picks a row of a drop-down field.
 */
fun interface DropDownSelectedListener {
    fun onDropDownSelected(position: Int)
}
