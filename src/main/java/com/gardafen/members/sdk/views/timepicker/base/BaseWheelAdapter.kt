package com.gardafen.members.sdk.views.timepicker.base

/**
 * The values of a [BaseWheel], one per index. A wheel shows the indexes from its minIndex to its
 * maxIndex.
 */
abstract class BaseWheelAdapter {

    internal var wheel: BaseWheel? = null

    /** The text shown at [position]. */
    abstract fun getValue(position: Int): String

    /** The index of [value], or -1 when the adapter has no such value. */
    abstract fun getPosition(value: String): Int

    /** The longest text the adapter gives; the wheel sizes its width to it. */
    abstract fun getTextWithMaximumLength(): String

    /** Tells the wheel showing this adapter that its values or bounds changed. */
    fun notifyDataSetChanged() {
        wheel?.notifyAdapterDataChanged()
    }
}
