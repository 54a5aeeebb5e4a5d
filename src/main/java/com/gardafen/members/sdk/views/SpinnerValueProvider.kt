package com.gardafen.members.sdk.views

/**
 * The text that a PulseFullWidthSpinner shows for its selected row.
 */
interface SpinnerValueProvider {
    fun provideValueFor(row: Int): String
}
