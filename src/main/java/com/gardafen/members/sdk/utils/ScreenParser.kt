package com.gardafen.members.sdk.utils

import android.graphics.Color
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Conditional
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.LayoutSize
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TransitionStyle
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.Padding
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the backend's screen JSON into [Screen], [Field], [Action]... objects.
 *
 * Where two keys are listed, either is read (the first one present wins). Missing keys leave the
 * defaults of the data classes. JSON null counts as missing.
 *
 * A list of screens is a JSON array of screen objects, or an object with a "screens" array.
 *
 * Screen:
 * ```
 * {
 *   "name": "Login",                       // the key screens are stored and looked up by
 *   "title": "Sign in",
 *   "barColor": "purple",    // colour name or "0xRRGGBB", as ColorUtils.colorForColorString reads it
 *   "controller": "PermissionsViewController",  // a controller NAME; none = BaseViewController
 *   "params": "TDScreenOptionHideProgressBar|..."  or  ["...", "..."],
 *   "fields": [ Field, ... ],
 *   "footerFields": [ Field, ... ],
 *   "hiddenFields": [ Field, ... ],     // sent with the action, never shown
 *   "conditionals": [ { "name": "<drop-down field name>", "value": "<option value>", "fields": [ Field, ... ] } ],
 *   "dialogs": [ { "name": "edit_photo", "duration": 300, "transition": "SLIDE" | "FADE", "fields": [...], ...any screen key } ],
 *   "action": Action,                      // what the screen's buttons send
 *   "data" | "screen_data": { ... }        // kept as JSONObject in screen.data["screen_data"]
 * }
 * ```
 * Field:
 * ```
 * {
 *   "name": "email", "type": "formTextField",
 *   "title", "text", "color", "textColor", "image", "placeholder",
 *   "accessibilityLabel", "accessibilityHint": strings,
 *   "params": "TDFieldOptionEmail|TDFieldOptionIsOptional"  or  ["...", "..."],
 *   "data" | "field_data": { ... },        // kept as JSONObject in field.data["field_data"]
 *   "action": Action,
 *   "layout": Layout,
 *   "fieldLayouts": [ Layout + { "containerFields": [ Field, ... ] } ],  // type "container"
 *   "padding": { "left": 0, "top": 8, "right": 0, "bottom": 8 }  or  [left, top, right, bottom],   // dp
 *   "topMargin": 0,
 *   "options": [ { "name", "value", "text", "selected": false, "description", "links": [ Link ] } ],
 *   "links": [ { "url": "https://...", "string": "part of the title" } ],
 *   "rules": [ ... ]                       // kept as plain maps/lists
 * }
 * ```
 * Action:
 * ```
 * { "type": "url" | "dialog" | <selector>, "value": "/path" | "dismiss" | ..., "data": { ... },
 *   "preNavigation": "TDActionNav...|..." or [...], "postNavigation": same }
 * ```
 * Layout:
 * ```
 * { "width" | "height": 120  (dp)  or  { "type": "DP", "value": 120 },
 *   "cornerRadius", "borderThickness", "aspectRatio": numbers,
 *   "borderColor": "#RRGGBB" or a colour name,
 *   "backgroundColor": a colour name or "0xRRGGBB", as ColorUtils.colorForColorString reads it,
 *   "innerPadding": padding as above,
 *   "textAlign": "left" | "center" | "right",
 *   "font": "regular" | "medium" | "bold" | "light", "fontSize", "lineHeight": sp }
 * ```
 */
object ScreenParser {

    /** Parses every screen of the array, or of the "screens" array of the object. */
    @JvmStatic
    fun parseScreens(json: Any?): List<Screen> {
        val array = when (json) {
            is JSONArray -> json
            is JSONObject -> json.optJSONArray("screens") ?: return emptyList()
            else -> return emptyList()
        }
        val screens = ArrayList<Screen>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { screens.add(parseScreen(it)) }
        }
        return screens
    }

    @JvmStatic
    fun parseScreen(json: JSONObject): Screen = parseScreenInto(Screen(), json)

    private fun <S : Screen> parseScreenInto(screen: S, json: JSONObject): S {
        screen.name = json.string("name") ?: ""
        screen.title = json.string("title") ?: ""
        screen.barColor = json.string("barColor")
        screen.controller = json.string("controller")
        screen.params = parseStringList(json.value("params"))
        (json.value("data", "screen_data") as? JSONObject)?.let { screen.data["screen_data"] = it }
        (json.value("action") as? JSONObject)?.let { screen.action = parseAction(it) }

        (json.value("fields") as? JSONArray)?.let {
            parseFields(screen.fields, it, false, screen, null)
        }
        (json.value("footerFields") as? JSONArray)?.let {
            parseFields(screen.footerFields, it, true, screen, null)
        }
        (json.value("hiddenFields") as? JSONArray)?.let {
            parseFields(screen.hiddenFields, it, false, screen, null)
        }
        (json.value("conditionals") as? JSONArray)?.let { array ->
            for (i in 0 until array.length()) {
                val conditionalJson = array.optJSONObject(i) ?: continue
                val conditional = Conditional()
                conditional.name = conditionalJson.string("name")
                conditional.value = conditionalJson.string("value")
                (conditionalJson.value("fields") as? JSONArray)?.let {
                    parseFields(conditional.fields, it, false, screen, conditional)
                }
                screen.conditionals.add(conditional)
            }
        }
        (json.value("dialogs") as? JSONArray)?.let { array ->
            for (i in 0 until array.length()) {
                val dialogJson = array.optJSONObject(i) ?: continue
                val dialog = parseScreenInto(TDDialog(), dialogJson)
                dialog.duration = dialogJson.optLong("duration", 0L)
                dialog.transition = enumByName(TransitionStyle.values(), dialogJson.string("transition"))
                screen.dialogs.add(dialog)
            }
        }
        return screen
    }

    /**
     * Parses each field object of [array] into [out]; the fields belong to [screen] and list [out]
     * as their sibling list.
     */
    @JvmStatic
    fun parseFields(
        out: MutableList<Field>,
        array: JSONArray,
        isFooter: Boolean,
        screen: Screen?,
        conditional: Conditional?,
    ) {
        for (i in 0 until array.length()) {
            val fieldJson = array.optJSONObject(i) ?: continue
            out.add(parseField(fieldJson, out, isFooter, screen, conditional))
        }
    }

    /**
     * Parses one field. [fields] is the list the field belongs to (null for a lone field),
     * [screen] its screen, [conditional] the conditional group it is part of.
     */
    @JvmStatic
    fun parseField(
        json: JSONObject,
        fields: List<Field>?,
        isFooter: Boolean,
        screen: Screen?,
        conditional: Conditional?,
    ): Field {
        val field = Field()
        field.name = json.string("name") ?: ""
        field.type = json.string("type") ?: ""
        field.title = json.string("title")
        field.text = json.string("text")
        field.color = json.string("color")
        field.textColor = json.string("textColor")
        field.image = json.string("image")
        field.placeholder = json.string("placeholder")
        field.accessibilityLabel = json.string("accessibilityLabel")
        field.accessibilityHint = json.string("accessibilityHint")
        field.params = parseStringList(json.value("params"))
        (json.value("data", "field_data") as? JSONObject)?.let { field.data["field_data"] = it }
        (json.value("action") as? JSONObject)?.let { field.action = parseAction(it) }
        (json.value("layout") as? JSONObject)?.let { field.layout = parseLayout(it) }
        parsePadding(json.value("padding"))?.let { field.padding = it }
        field.topMargin = json.number("topMargin")?.toInt() ?: 0
        (json.value("links") as? JSONArray)?.let { field.links = parseLinks(it) }
        (json.value("rules") as? JSONArray)?.let { field.rules = JSON.toList(it) }
        (json.value("options") as? JSONArray)?.let { array ->
            for (i in 0 until array.length()) {
                val optionJson = array.optJSONObject(i) ?: continue
                field.options.add(parseOption(optionJson, field))
            }
        }

        field.screen = screen
        field.fields = fields
        field.screenFooter = screen?.footerFields
        field.screenHiddenFields = screen?.hiddenFields
        field.conditional = conditional
        field.isFooter = isFooter

        (json.value("fieldLayouts") as? JSONArray)?.let { array ->
            val layouts = ArrayList<Layout>()
            for (i in 0 until array.length()) {
                val layoutJson = array.optJSONObject(i) ?: continue
                val layout = parseLayout(layoutJson)
                val nested = ArrayList<Field>()
                (layoutJson.value("containerFields") as? JSONArray)?.let {
                    parseFields(nested, it, isFooter, screen, conditional)
                }
                layout.containerFields = nested
                layouts.add(layout)
            }
            field.fieldLayouts = layouts
        }
        return field
    }

    @JvmStatic
    fun parseAction(json: JSONObject): Action {
        val action = Action()
        action.type = json.string("type")
        action.value = json.string("value") ?: ""
        (json.value("data") as? JSONObject)?.let { action.data = it }
        action.preNavigation = parseStringList(json.value("preNavigation"))
        action.postNavigation = parseStringList(json.value("postNavigation"))
        return action
    }

    @JvmStatic
    fun parseLayout(json: JSONObject): Layout {
        val layout = Layout()
        layout.width = parseSize(json.value("width"))
        layout.height = parseSize(json.value("height"))
        layout.cornerRadius = json.number("cornerRadius")?.toFloat()
        layout.borderThickness = json.number("borderThickness")?.toFloat()
        layout.borderColor = json.string("borderColor")?.let { parseColor(it) }
        layout.backgroundColor = json.string("backgroundColor")
        layout.innerPadding = parsePadding(json.value("innerPadding"))
        layout.aspectRatio = json.number("aspectRatio")?.toFloat()
        layout.textAlign = enumByName(TextAlign.values(), json.string("textAlign"))
        layout.font = json.string("font")
        layout.fontSize = json.number("fontSize")?.toFloat()
        layout.lineHeight = json.number("lineHeight")?.toFloat()
        return layout
    }

    private fun parseOption(json: JSONObject, field: Field): FieldOption {
        val option = FieldOption()
        option.name = json.string("name")
        option.value = json.string("value")
        option.text = json.string("text")
        option.selected = json.optBoolean("selected", false)
        option.description = json.string("description")
        (json.value("links") as? JSONArray)?.let { option.links = parseLinks(it) }
        option.field = field
        return option
    }

    private fun parseLinks(array: JSONArray): ArrayList<Link> {
        val links = ArrayList<Link>()
        for (i in 0 until array.length()) {
            val linkJson = array.optJSONObject(i) ?: continue
            links.add(Link(linkJson.string("url"), linkJson.string("string", "text")))
        }
        return links
    }

    private fun parseSize(value: Any?): LayoutSize? = when (value) {
        is Number -> LayoutSize(SizeType.DP, value.toFloat())
        is JSONObject -> {
            val size = value.number("value")?.toFloat()
            val type = enumByName(SizeType.values(), value.string("type")) ?: SizeType.DP
            size?.let { LayoutSize(type, it) }
        }
        else -> null
    }

    private fun parsePadding(value: Any?): Padding? = when (value) {
        is JSONObject -> Padding(
            value.number("left")?.toFloat() ?: 0f,
            value.number("top")?.toFloat() ?: 0f,
            value.number("right")?.toFloat() ?: 0f,
            value.number("bottom")?.toFloat() ?: 0f,
        )
        is JSONArray -> Padding(
            value.optDouble(0, 0.0).toFloat(),
            value.optDouble(1, 0.0).toFloat(),
            value.optDouble(2, 0.0).toFloat(),
            value.optDouble(3, 0.0).toFloat(),
        )
        else -> null
    }

    private fun parseColor(text: String): Int? {
        if (text.startsWith("#")) return runCatching { Color.parseColor(text) }.getOrNull()
        val context = ApiInstance.getContext() ?: return null
        return StringUtils.colorOrNull(text, context)
    }

    /** A "|"-joined string or an array of strings, as a list without empty entries. */
    private fun parseStringList(value: Any?): ArrayList<String> {
        val list = ArrayList<String>()
        when (value) {
            is String -> value.split("|").map { it.trim() }.filterTo(list) { it.isNotEmpty() }
            is JSONArray -> for (i in 0 until value.length()) {
                (value.opt(i) as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { list.add(it) }
            }
        }
        return list
    }

    private fun <E : Enum<E>> enumByName(values: Array<E>, name: String?): E? =
        name?.let { n -> values.firstOrNull { it.name.equals(n.trim(), ignoreCase = true) } }

    /** The value of the first key present and not JSON null. */
    private fun JSONObject.value(vararg keys: String): Any? {
        for (key in keys) {
            val v = opt(key)
            if (v != null && v != JSONObject.NULL) return v
        }
        return null
    }

    /** A string value; numbers and booleans are turned into text. */
    private fun JSONObject.string(vararg keys: String): String? = when (val v = value(*keys)) {
        is String -> v
        is Number, is Boolean -> v.toString()
        else -> null
    }

    private fun JSONObject.number(vararg keys: String): Number? = when (val v = value(*keys)) {
        is Number -> v
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }
}
