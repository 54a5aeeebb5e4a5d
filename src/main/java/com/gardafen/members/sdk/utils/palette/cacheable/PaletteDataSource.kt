package com.gardafen.members.sdk.utils.palette.cacheable

import com.gardafen.members.sdk.data.palette.TDPalette

/**
 * Where PaletteManager keeps the palettes it has been given.
 */
interface PaletteDataSource {

    /** Stores [palettes]; one with the id of a stored palette replaces it. */
    fun add(palettes: List<TDPalette>)

    /** Every stored palette. */
    fun fetchPalettes(): List<TDPalette>
}

/**
 * Keeps the palettes in memory for as long as the process runs, in the order they were first
 * added.
 */
class InMemoryPaletteDataSource : PaletteDataSource {

    private val palettes = LinkedHashMap<String, TDPalette>()

    @Synchronized
    override fun add(palettes: List<TDPalette>) {
        palettes.forEach { this.palettes[it.paletteId] = it }
    }

    @Synchronized
    override fun fetchPalettes(): List<TDPalette> = palettes.values.toList()
}
