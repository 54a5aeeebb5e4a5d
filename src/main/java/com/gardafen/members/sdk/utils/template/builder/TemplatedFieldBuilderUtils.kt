/*
 * Turns a TemplatedList into concrete Field objects, one per item of a chosen data set. buildList
 * and buildItem look up the data set, template field JSON and mapping rules by key, then pass each
 * item to buildField. buildField works on a copy of the template: it suffixes the name with the
 * item index, copies data-model values into matching fields, expands templated tags in
 * action-event states, then attaches the template key and data model. Tags written as $RULE:name
 * become name_<index> variants chosen by AesTagBuildingRule. Container fields are walked
 * recursively through fieldLayouts and then their containerFields.
 */
package com.gardafen.members.sdk.utils.template.builder

import androidx.annotation.VisibleForTesting

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.field.template.AesTagBuildingRule
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.contains
import com.gardafen.members.sdk.utils.extensions.copy
import com.gardafen.members.sdk.utils.extensions.parseField
import com.gardafen.members.sdk.utils.extensions.putIfAbsent

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON keys shared by the field walkers; FIELD_LAYOUT_KEY and CONTAINER_FIELDS_KEY are the two
 * levels under which a container nests its child fields.
 */
private const val NAME_KEY = "name"
private const val TYPE_KEY = "type"
private const val DATA_KEY = "data"
private const val FIELD_LAYOUT_KEY = "fieldLayouts"
private const val CONTAINER_FIELDS_KEY = "containerFields"

/**
 * A tag counts as templated only when it starts with '$' and also holds ':', as in "$ALL:row".
 */
private const val TEMPLATED_TAG_START_SYMBOL = '$'
private const val TEMPLATED_TAG_SPLIT_SYMBOL = ':'

/**
 * putSystemData writes both keys into each built field's data object, so the template key and the
 * source data model travel with the Field.
 */
const val TEMPLATED_FIELD_TYPE_KEY = "templated_field_type"
const val TEMPLATED_FIELD_DATA_MODEL_KEY = "templated_field_data_model_key"

const val TEMPLATED_LIST_KEY = "templated_list"

@Throws(JSONException::class)
private fun JSONObject.mapActionEventStatesTags(currentIndex: Int, dataSetSize: Int) {
    // Expands the tags held directly under the data object's "actionEventStatesTags" key, separate
    // from the tags nested inside actionEventStates.
    mapTemplatedTags("actionEventStatesTags", currentIndex, dataSetSize)
}

private fun List<TemplatedList.Mapping>.findRulesFor(
    dataKey: String = "default",
    fieldKey: String = "default"
): List<TemplatedList.Mapping.Rule> {
    // Every mapping whose dataKey and fieldKey both match adds its rules, concatenated in mapping
    // order; with no match the list is empty and mapField changes nothing.
    return filter {
        it.dataKey == dataKey && it.fieldKey == fieldKey
    }.flatMap {
        it.rules
    }
}

@Throws(JSONException::class)
private fun JSONObject.mapFieldData(
    currentIndex: Int,
    dataSetSize: Int
) {
    // Without a "data" object (one that is not an object is logged) only the nested fields are
    // mapped.
    val dataObject: JSONObject? = (if (has(DATA_KEY) && !isNull(DATA_KEY)) {
        try {
            getJSONObject(DATA_KEY)
        } catch (e: Exception) {
            Logger.TDLogE(this, e.message)
            null
        }
    } else {
        null
    })
    // Both calls use the same data object, index and size, so tags in the actionEventStates tree
    // and in actionEventStatesTags resolve to the same suffixes.
    dataObject?.mapActionEventStates(currentIndex, dataSetSize)
    dataObject?.mapActionEventStatesTags(currentIndex, dataSetSize)
    if (isContainer()) {
        // This return ends the whole function, which skips nothing else only because the container
        // walk is the last step.
        val fieldLayouts = getFieldLayouts() ?: return
        (0 until fieldLayouts.length()).forEach { layoutIdx ->
            val layout: JSONObject = fieldLayouts.getJSONObject(layoutIdx) ?: return@forEach
            val containerFields = layout.getContainerFields() ?: return@forEach
            (0 until containerFields.length()).forEach { fieldIdx ->
                val field: JSONObject = containerFields.getJSONObject(fieldIdx) ?: return@forEach
                // Recursion reaches containers inside containers, and nested fields get the outer
                // item's index, so a $CURRENT tag anywhere in the item resolves to the same
                // suffix.
                field.mapFieldData(currentIndex, dataSetSize)
            }
        }
    }
}

/**
 * Checks whether the field is a container
 */
private fun JSONObject.isContainer(): Boolean = optString(TYPE_KEY) == "container"

/**
 * Gets the field layouts from the container
 */
private fun JSONObject.getFieldLayouts(): JSONArray? = optJSONArray(FIELD_LAYOUT_KEY)

/**
 * Gets the container fields from the field layout
 */
private fun JSONObject.getContainerFields(): JSONArray? = optJSONArray(CONTAINER_FIELDS_KEY)

@Throws(JSONException::class)
fun JSONObject.mapActionEventStates(
    currentIndex: Int,
    dataSetSize: Int
) {
    // Walks data.actionEventStates, then states, then properties; a missing or wrongly typed array
    // at any level is logged and skips only that branch, while a non-object array element makes
    // getJSONObject throw out of the walk.
    val stateRules: JSONArray = (if (has("actionEventStates") && !isNull("actionEventStates")) {
        try {
            getJSONArray("actionEventStates")
        } catch (e: Exception) {
            Logger.TDLogE(this, e.message)
            null
        }
    } else {
        null
    }) ?: return
    (0 until stateRules.length()).forEach { stateRuleIdx ->
        val stateRule: JSONObject = stateRules.getJSONObject(stateRuleIdx) ?: return@forEach
        val properties: JSONArray = (if (stateRule.has("states") && !stateRule.isNull("states")) {
            try {
                stateRule.getJSONArray("states")
            } catch (e: Exception) {
                Logger.TDLogE(stateRule, e.message)
                null
            }
        } else {
            null
        }) ?: return@forEach
        (0 until properties.length()).forEach { propertyIdx ->
            val property: JSONObject = properties.getJSONObject(propertyIdx) ?: return@forEach
            // Each state's "tags" string is expanded before its actions are examined, so expansion
            // happens at every depth the recursion reaches.
            property.mapTemplatedTags("tags", currentIndex, dataSetSize)
            val actionRules: JSONArray = (if (property.has("properties") && !property.isNull("properties")) {
                try {
                    property.getJSONArray("properties")
                } catch (e: Exception) {
                    Logger.TDLogE(property, e.message)
                    null
                }
            } else {
                null
            }) ?: return@forEach
            (0 until actionRules.length()).forEach { actionIdx ->
                val action: JSONObject = actionRules.getJSONObject(actionIdx) ?: return@forEach
                val type: String? = if (action.has(TYPE_KEY) && !action.isNull(TYPE_KEY)) {
                    try {
                        action.getString(TYPE_KEY)
                    } catch (e: Exception) {
                        Logger.TDLogE(action, e.message)
                        null
                    }
                } else {
                    null
                }
                // Only actions of the update-action-event-states type are searched for a nested
                // data object; other action types are left as they are.
                if (type != FieldProperty.Type.UPDATE_ACTION_EVENT_STATES.string) return@forEach
                val dataObject: JSONObject = (if (action.has(DATA_KEY) && !action.isNull(DATA_KEY)) {
                    try {
                        action.getJSONObject(DATA_KEY)
                    } catch (e: Exception) {
                        Logger.TDLogE(action, e.message)
                        null
                    }
                } else {
                    null
                }) ?: return@forEach
                // Recursing with the same index and size lets chained state updates be expanded to
                // any depth.
                dataObject.mapActionEventStates(currentIndex, dataSetSize)
            }
        }
    }
}

/**
 * Function that from a tag specified with the [TEMPLATED_TAG_START_SYMBOL.toString()] creates
 * a list of tags via [AesTagBuildingRule]
 *
 * ex.: $CURRENT:test -> ["test_1"]
 *      $ALL:test -> ["test_0", "test_1", "test_2", "test_3"]
 *      $OTHER:test -> ["test_0", "test_2", "test_3"]
 *      test -> ["test"]
 */
@VisibleForTesting
internal fun buildTemplatedTags(
    tag: String,
    currentIndex: Int,
    dataSetSize: Int,
): List<String> {
    // return the same tag if it doesn't start with [TEMPLATED_TAG_START_SYMBOL] or
    // doesn't contain [TEMPLATED_TAG_SPLIT_SYMBOL]
    if (!(tag.startsWith(TEMPLATED_TAG_START_SYMBOL) && tag.contains(TEMPLATED_TAG_SPLIT_SYMBOL))) return listOf(tag)
    // For "$X:row", clearTag is "X:row", and the split gives ruleName "X" and tagName "row".
    val clearTag = tag.removePrefix(TEMPLATED_TAG_START_SYMBOL.toString())
    // Destructuring reads only the first two parts, so for "$X:a:b" the tagName is "a" and the
    // rest is dropped.
    val (ruleName, tagName) = clearTag.split(TEMPLATED_TAG_SPLIT_SYMBOL)
    // A rule name the factory does not know drops the tag entirely instead of keeping it as
    // written.
    val rulesMode = AesTagBuildingRule.Factory.fromStringOrNull(ruleName) ?: return emptyList()

    return mutableListOf<String>().apply {
        when (rulesMode) {
            AesTagBuildingRule.CURRENT_TAG -> {
                add("${tagName}_$currentIndex")
            }

            // The index is only skipped when it matches, so with dataSetSize 3 and currentIndex 5
            // all of row_0, row_1 and row_2 are produced; a dataSetSize of 0 gives no tags here or
            // for ALL_TAGS.
            AesTagBuildingRule.OTHER_TAGS -> {
                for (idx in 0 until dataSetSize) {
                    if (idx == currentIndex) continue
                    add("${tagName}_$idx")
                }
            }

            AesTagBuildingRule.ALL_TAGS -> {
                for (idx in 0 until dataSetSize) {
                    add("${tagName}_$idx")
                }
            }
        }
    }
}

/**
 * Same test as the guard at the start of buildTemplatedTags.
 */
private fun String.isTemplatedTag(): Boolean =
    startsWith(TEMPLATED_TAG_START_SYMBOL) && contains(TEMPLATED_TAG_SPLIT_SYMBOL)

fun TemplatedList.buildList(
    dataKey: String = "default",
    fieldKey: String = "default",
    range: IntRange? = null,
    convertBlock: ((JSONObject, JSONObject, Int, Int) -> Unit)? = null
): List<Field> {
    // A missing data set or template field gives an empty list rather than an error.
    val dataSet = data[dataKey] ?: return emptyList()
    val templateField = fields[fieldKey] ?: return emptyList()

    val rules = mappings.findRulesFor(dataKey, fieldKey)

    // A range the data set does not hold gives the whole set (getDataSubSet), which starts at 0.
    val startIdx = range?.takeIf { dataSet.indices.contains(it) }?.first ?: 0

    // For example, range 2..4 on a 10-item set slices three nodes, and their mapIndexed idx 0..2
    // becomes index 2..4, so names end in "_2" to "_4". dataSet.size, not the slice size, is
    // passed, so $ALL and $OTHER tags still cover all 10 items.
    return dataSet.getDataSubSet(range).mapIndexed { idx, node ->
        // used idx and startIdx to save
        // the real index
        buildField(
            idx + startIdx,
            dataSet.size,
            node,
            templateField,
            fieldKey,
            rules,
            convertBlock,
        )
    }
}

/**
 * Note that fieldKey comes before dataKey here, the reverse of buildList, which matters for
 * positional calls. Returns null for a missing data set or template, or for an index outside the
 * data set, negative ones included, through getOrNull.
 */
fun TemplatedList.buildItem(
    index: Int,
    fieldKey: String = "default",
    dataKey: String = "default",
    convertBlock: ((JSONObject, JSONObject, Int, Int) -> Unit)? = null
): Field? {
    val dataSet = data[dataKey] ?: return null
    val templateField = fields[fieldKey] ?: return null

    val rules = mappings.findRulesFor(dataKey, fieldKey)

    val node = dataSet.getOrNull(index) ?: return null
    return buildField(
        index,
        dataSet.size,
        node,
        templateField,
        fieldKey,
        rules,
        convertBlock,
    )
}

private fun buildField(
    index: Int,
    dataSetSize: Int,
    dataModel: JSONObject,
    templateField: JSONObject,
    templateFieldType: String,
    mappingRules: List<TemplatedList.Mapping.Rule>,
    convertBlock: ((JSONObject, JSONObject, Int, Int) -> Unit)? = null
): Field {
    val newFieldNodeCopy =
        templateField.copy()
    // The suffix keeps item names distinct: a template named "row" gives "row_0", "row_1", and so
    // on; a template with no name gets just "_0", since optString returns an empty string.
    newFieldNodeCopy.put(
        NAME_KEY,
        newFieldNodeCopy.optString(NAME_KEY) + "_$index"
    )

    // mapField runs after the rename, so findFieldByName matches the top-level field only by its
    // suffixed name, while nested fields keep their template names.
    newFieldNodeCopy.mapField(dataModel, mappingRules)
    newFieldNodeCopy.mapFieldData(index, dataSetSize)

    // add templated data map
    newFieldNodeCopy.putSystemData(
        templateFieldType,
        dataModel
    )

    // convertBlock runs last, after all mapping, and receives the data model, the mapped copy, the
    // index and the full set size, so any edits it makes reach parseField.
    convertBlock?.invoke(dataModel, newFieldNodeCopy, index, dataSetSize)

    return newFieldNodeCopy.parseField()
}

/**
 * Copies the data model values into the template fields according to the mapping rules
 */
@Throws(JSONException::class)
@VisibleForTesting
internal fun JSONObject.mapField(
    dataModel: JSONObject,
    mappingRules: List<TemplatedList.Mapping.Rule>,
) {
    // Rules are applied in list order, so two rules that write the same property of the same field
    // leave the later value.
    mappingRules.forEach { rule ->
        val field = findFieldByName(rule.templateFieldName)
        val value = dataModel.opt(rule.dataItemKey)

        if (value == null) {
            Logger.TDLogW(
                this,
                "Data model does not contain the [${rule.dataItemKey}] key. Available keys = [${dataModel.keys().asSequence().joinToString()}]"
            )
        }

        // putOpt writes nothing for a null value, so a missing data key or an unmatched field
        // leaves the template's value. An explicit JSON null arrives as JSONObject.NULL and is
        // written.
        field?.putOpt(rule.fieldPropertyKey, value)
    }
}

@Throws(JSONException::class)
private fun JSONObject.putSystemData(templateFieldType: String, dataModel: JSONObject) {
    // Creates data only when it is absent, so an existing data object keeps its other entries
    // alongside the two system keys.
    putIfAbsent(DATA_KEY, JSONObject())

    val dataObject = getJSONObject(DATA_KEY)
    dataObject.put(TEMPLATED_FIELD_TYPE_KEY, templateFieldType)
    dataObject.put(TEMPLATED_FIELD_DATA_MODEL_KEY, dataModel)
}

/**
 * Expands the templated tags stored under [tagsKey] into concrete tags for the current item
 */
@Throws(JSONException::class)
@VisibleForTesting
internal fun JSONObject.mapTemplatedTags(
    tagsKey: String,
    currentIndex: Int,
    dataSetSize: Int,
) {
    // Each parsed tag may expand to zero, one or many tags; the results are flattened in order and
    // joined again with "|".
    val tags: List<String>? = FieldActionEventUtil
        .parseTags(optString(tagsKey))
        ?.flatMap { buildTemplatedTags(it, currentIndex, dataSetSize) }
    val newTagsString = tags?.joinToString("|")

    // When parseTags returns null, the key is still written, as an empty string.
    put(tagsKey, newTagsString.orEmpty())
}

@Throws(JSONException::class)
private fun JSONObject.findFieldByName(name: String): JSONObject? {
    // Depth-first search that checks the object itself before its children and returns the first
    // match in layout order; a field that is not a container is a leaf.
    if (name.isEmpty()) return null
    if (name == optString(NAME_KEY)) return this
    if (optString(TYPE_KEY) != "container") return null

    val fields = optJSONArray(FIELD_LAYOUT_KEY) ?: return null

    (0 until fields.length()).forEach { fieldIdx ->
        val innerField: JSONObject = fields.getJSONObject(fieldIdx) ?: return@forEach
        val innerFieldLayout = innerField
            .optJSONArray(CONTAINER_FIELDS_KEY) ?: return@forEach
        (0 until innerFieldLayout.length()).forEach { layoutIdx ->
            val field: JSONObject = innerFieldLayout.getJSONObject(layoutIdx) ?: return@forEach
            val foundValue = field.findFieldByName(name)
            if (foundValue != null) return foundValue
        }
    }

    return null
}

/**
 * Falls back to the whole list when range is null or not within indices, which matches the
 * startIdx of 0 that buildList picks in that case.
 */
private fun List<JSONObject>.getDataSubSet(range: IntRange?): List<JSONObject> =
    if (range != null && indices.contains(range)) slice(range) else this
