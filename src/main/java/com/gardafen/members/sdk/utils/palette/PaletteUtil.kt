/*
 * Provides null-safe checks for empty palettes, and a Field lookup that reads paletteId from the
 * field data and resolves it through PaletteManager, falling back to its default palette.
 */
@file:JvmName("PaletteUtil")

package com.gardafen.members.sdk.utils.palette

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.fieldData

fun TDPalette?.isEmpty(): Boolean = this == null || this.properties.isEmpty()
fun TDPalette?.isNotEmpty(): Boolean = !isEmpty()

val Field.paletteId: String? get() = fieldData?.optString("paletteId")
fun Field.getPalette(): TDPalette = PaletteManager.getPalette(paletteId.orEmpty())
