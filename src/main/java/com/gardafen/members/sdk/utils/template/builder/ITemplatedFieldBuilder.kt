package com.gardafen.members.sdk.utils.template.builder

import com.gardafen.members.sdk.data.Field
import org.json.JSONObject

/**
 * Builds the fields of a templated list: one field per item of its data set, from the template.
 */
interface ITemplatedFieldBuilder {

    /** The items the fields are built from. */
    val dataSet: List<JSONObject>

    /** The field of the item at [index], or null when there is no such item or template. */
    fun build(index: Int): Field?

    /** The fields of the items in [range] (every item when null). */
    fun build(range: IntRange?): List<Field>
}
