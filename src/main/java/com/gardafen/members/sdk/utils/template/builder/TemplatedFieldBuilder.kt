/*
 * Turns the entries of one data set of a TemplatedList into Field objects, using one template
 * field; both the data set and the template field are chosen by key. Single-item builds and range
 * builds delegate to TemplatedList with the same keys and the optional convertBlock.
 */
package com.gardafen.members.sdk.utils.template.builder

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Logger
import kotlin.ranges.IntRange
import org.json.JSONObject

/**
 * Generates fields for templated list
 */
internal class TemplatedFieldBuilder(
    private val templatedList: TemplatedList,
    private val dataKey: String,
    private val fieldKey: String,
    private val convertBlock: (
        (
        contextPayload: JSONObject,
        dataSetItem: JSONObject,
        itemIndex: Int,
        itemsCount: Int
    ) -> Unit
    )? = null
) : ITemplatedFieldBuilder {

    init {
        // Missing keys are only logged and never thrown, so a misconfigured builder is still
        // created and produces whatever TemplatedList returns for those keys.
        if (templatedList.data.containsKey(dataKey).not())
            Logger.TDLogE(
                this,
                "Data set with key=[$dataKey] is missing. Available keys=[${templatedList.data.keys}]"
            )
        if (templatedList.fields.containsKey(fieldKey).not())
            Logger.TDLogE(
                this,
                "Templated field with key=[$fieldKey] is missing. Available keys=[${templatedList.fields.keys}]"
            )
    }

    /**
     * An unknown dataKey gives an empty list. The pagination helper sizes its pages from this
     * list, so for example 0 items with perPage 10 gives ceil(0 / 10) = 0 pages.
     */
    override val dataSet: List<JSONObject> = templatedList.data[dataKey] ?: emptyList()

    /**
     * Generates specific field
     * @param index
     * @return Field
     */
    override fun build(index: Int): Field? {
        return templatedList.buildItem(
            index = index,
            dataKey = dataKey,
            fieldKey = fieldKey,
            convertBlock = convertBlock
        )
    }

    /**
     * Generates range of fields
     * @param range
     * @return List<Field>
     */
    override fun build(range: IntRange?): List<Field> {
        // A null range is forwarded unchanged, so TemplatedList decides what a null range means.
        return templatedList.buildList(
            dataKey = dataKey,
            fieldKey = fieldKey,
            range = range,
            convertBlock = convertBlock
        )
    }


}
