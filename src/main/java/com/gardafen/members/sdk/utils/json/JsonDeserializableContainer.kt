package com.gardafen.members.sdk.utils.json

import com.gardafen.members.sdk.controllers.PharmacyDeserializable
import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import org.json.JSONObject
import kotlin.reflect.KClass

/**
 * The deserializer for each type that is read from screen or field data. Add one entry per type.
 */
object JsonDeserializableContainer {

    /** A JSON object read as a JSON object: itself. */
    private object JsonObjectDeserializable : JsonDeserializable<JSONObject> {
        override fun fromJsonOrNull(json: JSONObject): JSONObject = json
    }

    /** A JSON object read as a text: its "name", else "value", else "text" string. */
    private object StringDeserializable : JsonDeserializable<String> {
        override fun fromJsonOrNull(json: JSONObject): String? =
            listOf("name", "value", "text").firstNotNullOfOrNull { key ->
                (json.opt(key) as? String)
            }
    }

    val jsonDeserializableMap: Map<KClass<*>, JsonDeserializable<*>> = mapOf(
        JSONObject::class to JsonObjectDeserializable,
        String::class to StringDeserializable,
        TemplatedList::class to TemplatedList.Factory,
        TemplatedListPagination::class to TemplatedListPagination.Factory,
        Pharmacy::class to PharmacyDeserializable,
    )
}
