package com.gardafen.members.sdk.views.timepicker.base

/**
 * Told when the user moves a [BaseWheel] from [oldVal] to [newVal].
 */
interface OnValueChangeListener {
    fun onValueChange(picker: BaseWheel, oldVal: String, newVal: String)
}
