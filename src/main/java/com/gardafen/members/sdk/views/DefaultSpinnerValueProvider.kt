package com.gardafen.members.sdk.views

/**
 * Shows the row's own item; an unknown row shows nothing.
 */
class DefaultSpinnerValueProvider(private val items: List<String>) : SpinnerValueProvider {
    override fun provideValueFor(row: Int): String = items.getOrNull(row) ?: ""
}
