package com.gardafen.members.sdk.utils.palette.parser

import com.gardafen.members.sdk.data.palette.TDPalette
import org.json.JSONObject

/**
 * Reads the palettes of a "palettes" object: each key is a palette id whose value maps colour
 * roles (see PaletteValues.key) to colour strings, e.g.
 * `{"systemMessage": {"background": "#FFF0E6F4", "text": "black"}}`.
 * A value that is not an object is skipped, and so is a role whose value is not a string.
 */
class PaletteParser {

    fun parse(raw: JSONObject): List<TDPalette> =
        raw.keys().asSequence().mapNotNull { id ->
            val json = raw.optJSONObject(id) ?: return@mapNotNull null
            val properties = LinkedHashMap<String, String>()
            json.keys().forEach { role ->
                (json.opt(role) as? String)?.let { properties[role] = it }
            }
            TDPalette(id, properties)
        }.toList()
}
