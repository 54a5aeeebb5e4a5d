/*
 * Keeps an in-memory cache of palettes, keyed by paletteId, filled from a PaletteDataSource that
 * init sets only once. New palettes arrive as JSON from screen data or settings; they are parsed,
 * added to the data source, and then the whole cache is rebuilt from it. Lookups read only the
 * cache and fall back to TDPalette.DEFAULT, logging the ids that are available. Before init,
 * lookups return the default because the cache is empty, and adding palettes fails because the
 * lateinit data source is unset.
 */
package com.gardafen.members.sdk.utils.palette

import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.palette.cacheable.PaletteDataSource
import com.gardafen.members.sdk.utils.palette.parser.PaletteParser
import org.json.JSONObject

object PaletteManager {
    
    private lateinit var paletteDataSource: PaletteDataSource
    private val paletteParser: PaletteParser = PaletteParser()
    /**
     * When fetched palettes share an id, associateBy keeps the last one, so duplicates never
     * coexist here.
     */
    private val cachedPalettes: MutableMap<String, TDPalette> = mutableMapOf()
    
    
    @JvmStatic
    val isInitialized get() = ::paletteDataSource.isInitialized
    
    @JvmStatic
    fun init(paletteDataSource: PaletteDataSource) {
        // A second init is ignored, so the first data source stays for the life of the process.
        if (isInitialized) return
        this.paletteDataSource = paletteDataSource
        loadPalettes()
    }
    
    
    /**
     * Returns without touching the data source when the screen's "palettes" entry is missing or is
     * not a JSONObject.
     */
    fun addPalettesFromScreen(screen: Screen) {
        // a registered JSONObject deserializer takes precedence over the raw object
        val rawPalettes = (Misc.screenDataObject(screen, "palettes") as? JSONObject)?.let { json ->
            val container = JsonDeserializableContainer
            // A missing or mismatched deserializer is logged and the raw JSON is used; a null from
            // fromJsonOrNull also falls back to the raw JSON, so a JSONObject always reaches
            // addPalettes.
            runCatching {
                val deserializable = container.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                    )
                deserializable as? JsonDeserializable<JSONObject> ?: throw IllegalStateException(
                    "Deserializable [${deserializable::class}] can not be cast to [${JSONObject::class}]"
                )
            }.onFailure { Logger.TDLogE(container, it.message) }
                .getOrNull()
                ?.fromJsonOrNull(json) ?: json
        } ?: return
        addPalettes(rawPalettes)
    }
    
    fun addPalettesFromSettings(settings: JSONObject) {
        // A missing key or a value that is not an object leaves the data source and the cache
        // unchanged.
        val rawPalettes = settings.optJSONObject("palettes") ?: return
        addPalettes(rawPalettes)
    }
    
    private fun addPalettes(rawPalettes: JSONObject) {
        val palettes = paletteParser.parse(rawPalettes)
        // Needs init to have run first; otherwise reading the lateinit data source throws.
        paletteDataSource.add(palettes)
        loadPalettes() // hot reload after adding new palettes
    }
    
    /**
     * Fetches all the dynamic palettes from the data source
     * and loads them into memory
     */
    private fun loadPalettes() {
        // Clearing before refilling means palettes the data source no longer returns also drop out
        // of the cache.
        cachedPalettes.clear()
        cachedPalettes.putAll(paletteDataSource.fetchPalettes().associateBy { it.paletteId })
    }
    
    /**
     * Gets a palette from the currently loaded palettes
     * Never returns a null palette
     */
    @JvmStatic
    fun getPalette(paletteId: String): TDPalette {
        // A miss is logged at info level rather than treated as an error, and the caller still
        // gets a usable palette.
        cachedPalettes[paletteId].let {
            if (it == null) Logger.TDLogI(
                this, message =
                "No palette found with id=[$paletteId]. Available ids=${cachedPalettes.keys}"
            )
            return it ?: TDPalette.DEFAULT
        }
    }
    
    private fun getPaletteFromScreenInfo(screen: Screen, paletteIdKey: String): TDPalette {
        // a registered JSONObject deserializer takes precedence over the raw object
        val paletteInfo = (Misc.screenDataObject(screen, "paletteInfo") as? JSONObject)?.let { json ->
            val container = JsonDeserializableContainer
            runCatching {
                val deserializable = container.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                    )
                deserializable as? JsonDeserializable<JSONObject> ?: throw IllegalStateException(
                    "Deserializable [${deserializable::class}] can not be cast to [${JSONObject::class}]"
                )
            }.onFailure { Logger.TDLogE(container, it.message) }
                .getOrNull()
                ?.fromJsonOrNull(json) ?: json
        }
        // If paletteInfo is absent, the id is null and orEmpty passes an empty id; if only the key
        // is absent, optString supplies its own default. Either way, the id is looked up as-is and
        // falls back to DEFAULT when no cached palette has it.
        val paletteId = paletteInfo?.optString(paletteIdKey)
        return getPalette(paletteId.orEmpty())
    }
    
    fun getScreenPalette(screen: Screen): TDPalette {
        // The screen, header and footer variants differ only in which key of paletteInfo they
        // read.
        return getPaletteFromScreenInfo(screen, "screen")
    }
    
    fun getHeaderPalette(screen: Screen): TDPalette {
        return getPaletteFromScreenInfo(screen, "header")
    }
    
    fun getFooterPalette(screen: Screen): TDPalette {
        return getPaletteFromScreenInfo(screen, "footer")
    }
}
