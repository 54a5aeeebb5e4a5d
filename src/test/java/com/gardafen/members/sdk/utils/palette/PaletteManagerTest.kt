/*
 * Exercises the palettes PaletteManager holds. Palettes are added from a Screen's "screen_data"
 * JSON or from a settings JSON. They are found by id, through a screen's "paletteInfo" roles, or
 * through a field's "paletteId". Their colours are read through TDPalette.color,
 * DefaultColorManager and DefaultColorManagerFactory. setUp calls init with a new
 * InMemoryPaletteDataSource before each test, so each test adds to an empty in-memory store.
 */
package com.gardafen.members.sdk.utils.palette

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManagerFactory
import com.gardafen.members.sdk.utils.palette.cacheable.InMemoryPaletteDataSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J27: the palettes a screen's data carries are loaded, and the screen, header, footer and field
 * palettes are picked from them and reach views through the colour managers.
 */
@RunWith(RobolectricTestRunner::class)
class PaletteManagerTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        PaletteManager.init(InMemoryPaletteDataSource())
    }

    /**
     * The manager reads both the "palettes" map and "paletteInfo" from the JSON stored under the
     * "screen_data" key.
     */
    private fun screenWithData(data: String): Screen = Screen().apply {
        this.data["screen_data"] = JSONObject(data)
    }

    @Test
    fun screenDataPalettesArePickedForScreenHeaderAndFooter() {
        // Covers three colour formats: "#AARRGGBB", "0xAARRGGBB" and a colour name; the footer
        // names an id that no palette has.
        val screen = screenWithData(
            """{
              "palettes": {
                "pmScreen": {"background": "#FF112233", "text": "0xFF445566"},
                "pmHeader": {"background": "white", "arrow": "#80FF0000"}
              },
              "paletteInfo": {"screen": "pmScreen", "header": "pmHeader", "footer": "pmMissing"}
            }"""
        )

        PaletteManager.addPalettesFromScreen(screen)

        val screenPalette = PaletteManager.getScreenPalette(screen)
        assertEquals("pmScreen", screenPalette.paletteId)
        val header = PaletteManager.getHeaderPalette(screen)
        assertEquals("pmHeader", header.paletteId)
        // An id that no palette has gives the default palette, which sets no colour.
        assertSame(TDPalette.DEFAULT, PaletteManager.getFooterPalette(screen))

        val manager = DefaultColorManager(ColorSet.create(context, palette = screenPalette), context)
        // The Long literals need toInt because 0xFF... does not fit a signed Int; toInt gives the
        // same bits as a negative ARGB value.
        assertEquals(0xFF112233.toInt(), manager.getColorByName(PaletteValues.BACKGROUND))
        assertEquals(0xFF445566.toInt(), manager.getColorByName(PaletteValues.TEXT))
        // The string getter returns the palette's text unchanged, still in "0x" form, not a
        // normalised colour.
        assertEquals("0xFF445566", manager.getColorStringByName(PaletteValues.TEXT))
        // A key missing from the palette, border here, gives DEFAULT_ERROR_COLOR_VALUE rather than
        // a fallback colour.
        assertEquals(ColorManager.DEFAULT_ERROR_COLOR_VALUE, manager.getColorByName(PaletteValues.BORDER))
        // The name "white" resolves to opaque white, and "#80FF0000" keeps its 0x80 alpha.
        assertEquals(0xFFFFFFFF.toInt(), header.color(context, PaletteValues.BACKGROUND))
        assertEquals(0x80FF0000.toInt(), header.color(context, PaletteValues.ARROW))
    }

    @Test
    fun screenWithoutPaletteInfoOrPalettesKeepsTheDefault() {
        val screen = screenWithData("""{"title": "no palettes here"}""")

        PaletteManager.addPalettesFromScreen(screen)

        assertSame(TDPalette.DEFAULT, PaletteManager.getScreenPalette(screen))
        // A bare Screen() has no "screen_data" at all and also gets the default palette.
        assertSame(TDPalette.DEFAULT, PaletteManager.getHeaderPalette(Screen()))
    }

    @Test
    fun laterPalettesReplaceThoseWithTheSameIdAndSettingsAddTheirs() {
        PaletteManager.addPalettesFromScreen(
            screenWithData("""{"palettes": {"pmReplaced": {"background": "#FF000001"}}}""")
        )
        // The settings are added after the screen, so their "pmReplaced" replaces the screen's;
        // the other id is added alongside it.
        PaletteManager.addPalettesFromSettings(
            JSONObject("""{"palettes": {"pmReplaced": {"background": "#FF000002"}, "pmSettings": {"text": "black"}}}""")
        )

        assertEquals(0xFF000002.toInt(), PaletteManager.getPalette("pmReplaced").color(context, PaletteValues.BACKGROUND))
        // The name "black" resolves to opaque black, 0xFF000000.
        assertEquals(0xFF000000.toInt(), PaletteManager.getPalette("pmSettings").color(context, PaletteValues.TEXT))
    }

    @Test
    fun fieldPaletteComesFromItsFieldDataAndItsOwnColoursWin() {
        PaletteManager.addPalettesFromSettings(
            JSONObject("""{"palettes": {"pmField": {"active": "#FF0000FF", "text": "#FF00FF00", "border": "#GG0000"}}}""")
        )
        val field = Field().apply {
            data["field_data"] = JSONObject("""{"paletteId": "pmField"}""")
            textColor = "0xFF123456"
        }

        assertEquals("pmField", field.getPalette().paletteId)
        // The factory builds the manager from the field itself, combining the field's palette with
        // its own colour properties.
        val manager = DefaultColorManagerFactory.createColorManager(context, field)
        assertEquals(0xFF0000FF.toInt(), manager.getColorByName(PaletteValues.ACTIVE))
        // The field's own text colour wins over its palette's.
        assertEquals(0xFF123456.toInt(), manager.getColorByName(PaletteValues.TEXT))
        // A malformed hex value is no colour.
        assertEquals(ColorManager.DEFAULT_ERROR_COLOR_VALUE, manager.getColorByName(PaletteValues.BORDER))
        // A field without a palette id gets the default palette.
        assertSame(TDPalette.DEFAULT, Field().getPalette())
    }
}
