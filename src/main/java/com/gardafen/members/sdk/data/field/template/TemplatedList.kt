package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * A list whose rows are built from templates (screen_data "templated_list"):
 * ```
 * { "data":     { "<dataKey>": [ {row data}, ... ] },
 *   "fields":   { "<fieldKey>": { field JSON used as the row template } },
 *   "mappings": [ { "dataKey": "default", "fieldKey": "default",
 *                   "rules": [ { "templateFieldName": "title", "dataItemKey": "name", "fieldPropertyKey": "text" } ] } ],
 *   "position": { "fieldName": "header", "alignment": "BELOW" | "ABOVE" } }
 * ```
 * The row objects are the very JSONObject instances of the screen data.
 */
class TemplatedList(
    val data: Map<String, List<JSONObject>>,
    val fields: Map<String, JSONObject>,
    val mappings: List<Mapping>,
    val position: Position?,
) {
    /** Which template property gets which value of a data row. */
    class Mapping(
        val dataKey: String,
        val fieldKey: String,
        val rules: List<Rule>,
    ) {
        class Rule(
            val templateFieldName: String,
            val dataItemKey: String,
            val fieldPropertyKey: String,
        )
    }

    /** Rows go right above or below the field named [fieldName]. */
    class Position(
        val fieldName: String,
        val alignment: Alignment,
    ) {
        enum class Alignment { ABOVE, BELOW }
    }

    companion object Factory : JsonDeserializable<TemplatedList> {
        override fun fromJsonOrNull(json: JSONObject): TemplatedList {
            val data = LinkedHashMap<String, List<JSONObject>>()
            json.optJSONObject("data")?.let { dataJson ->
                dataJson.keys().forEach { key ->
                    val array = dataJson.optJSONArray(key) ?: return@forEach
                    data[key] = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                }
            }
            val fields = LinkedHashMap<String, JSONObject>()
            json.optJSONObject("fields")?.let { fieldsJson ->
                fieldsJson.keys().forEach { key -> fieldsJson.optJSONObject(key)?.let { fields[key] = it } }
            }
            val mappings = ArrayList<Mapping>()
            json.optJSONArray("mappings")?.let { array ->
                for (i in 0 until array.length()) {
                    val mappingJson = array.optJSONObject(i) ?: continue
                    val rules = ArrayList<Mapping.Rule>()
                    mappingJson.optJSONArray("rules")?.let { rulesJson ->
                        for (j in 0 until rulesJson.length()) {
                            val ruleJson = rulesJson.optJSONObject(j) ?: continue
                            rules.add(
                                Mapping.Rule(
                                    ruleJson.optString("templateFieldName"),
                                    ruleJson.optString("dataItemKey"),
                                    ruleJson.optString("fieldPropertyKey"),
                                ),
                            )
                        }
                    }
                    mappings.add(
                        Mapping(
                            mappingJson.optString("dataKey", "default"),
                            mappingJson.optString("fieldKey", "default"),
                            rules,
                        ),
                    )
                }
            }
            val position = json.optJSONObject("position")?.let { positionJson ->
                val fieldName = positionJson.optString("fieldName").takeIf { it.isNotEmpty() } ?: return@let null
                val alignment = Position.Alignment.values()
                    .firstOrNull { it.name.equals(positionJson.optString("alignment"), ignoreCase = true) }
                    ?: Position.Alignment.BELOW
                Position(fieldName, alignment)
            }
            return TemplatedList(data, fields, mappings, position)
        }
    }
}
