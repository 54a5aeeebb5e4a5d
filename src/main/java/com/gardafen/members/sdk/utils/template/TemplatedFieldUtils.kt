/*
 * Marks views with a template type through a view tag and reads templated metadata from screen and
 * field data. It also edits the `templated_list.data` object in a screen's data in place. Typed
 * reads go through a private `resolveValue` that uses a registered deserializer and falls back to
 * a plain cast.
 */
package com.gardafen.members.sdk.utils.template

import android.view.View
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDLogE
import com.gardafen.members.sdk.utils.extensions.getScreenData
import com.gardafen.members.sdk.utils.extensions.plusAssign
import com.gardafen.members.sdk.utils.extensions.putIfAbsent
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The type is stored in the view's tag under a dedicated id, so it does not disturb the view's
 * ordinary tag.
 */
internal var View.templatedViewType: String?
    set(value) = setTag(R.id.gardafen_templated_view_type_tag, value)
    get() = getTag(R.id.gardafen_templated_view_type_tag) as? String

/**
 * This is true only for a non-empty string tag; a missing tag or one of another type counts as not
 * templated.
 */
internal val View.isTemplatedView: Boolean
    get() = !((getTag(R.id.gardafen_templated_view_type_tag) as? String).isNullOrEmpty())

/**
 * The `templated_list` entry is resolved through the deserializer registered for `TemplatedList`.
 */
internal val Screen.templatedList: TemplatedList?
    get() =
        resolveValue<TemplatedList>(
            value = Misc.screenDataObject(this, "templated_list"),
        )

internal val Field.templatedFieldType: String?
    get() =
        resolveValue<String>(
            value = Misc.fieldDataObject(this, "templated_field_type"),
        )

/**
 * The field counts as templated only when the value resolves to a non-empty string.
 */
internal val Field.isTemplatedField: Boolean
    get() =
        !resolveValue<String>(
            value = Misc.fieldDataObject(this, "templated_field_type"),
        ).isNullOrEmpty()

/**
 * This returns silently if the screen data, `templated_list` or its `data` object is missing, and
 * it removes only the given key.
 */
internal fun Screen.removeDataSetFromTemplatedList(dataSetKey: String = "default") {
    val screenData = getScreenData() ?: return
    val templatedList =
        screenData.optJSONObject("templated_list") ?: return
    val currentData =
        templatedList.optJSONObject("data") ?: return
    currentData.remove(dataSetKey)
}

@JvmOverloads
internal fun Screen.addDataSetToTemplatedList(
    newDataSet: JSONArray,
    dataSetKey: String = "default",
) {
    val screenData = getScreenData() ?: return
    // Without a `templated_list` object nothing is added; this function never creates one.
    val templatedList =
        screenData.optJSONObject("templated_list") ?: return
    // A missing `data` object is replaced by a new empty one, which is attached below.
    val currentData =
        templatedList.optJSONObject("data") ?: JSONObject()
    // An existing array under the key receives the new set through the `plusAssign` extension;
    // otherwise the new array is stored under the key. For example, `{"default":[a]}` plus `[b]`
    // goes to `+=`, while an empty object gets `"default"` set to `[b]`.
    currentData.optJSONArray(dataSetKey)?.also { it += newDataSet } ?: currentData.put(dataSetKey, newDataSet)
    // The data object is attached here only when it was newly created; an existing one was already
    // changed in place.
    templatedList.putIfAbsent("data", currentData)
}

/**
 * Deserializes a [JSONObject] value with the registered [JsonDeserializable] for [T],
 * falling back to a plain cast of [value].
 */
private inline fun <reified T : Any> resolveValue(value: Any?): T? {
    if (value !is JSONObject) return value as? T

    val container = JsonDeserializableContainer
    // A missing or mismatched deserializer is logged and yields null instead of propagating the
    // exception.
    val deserializable = runCatching {
        val found = container.jsonDeserializableMap[T::class]
            ?: throw IllegalStateException(
                "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                    "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap",
            )
        @Suppress("UNCHECKED_CAST")
        found as? JsonDeserializable<T>
            ?: throw IllegalStateException("Deserializable [${found::class}] can not be cast to [${T::class}]")
    }.onFailure { container.TDLogE(it.message) }.getOrNull()

    // This falls back to casting the raw `JSONObject`, so `T` = `JSONObject` still succeeds
    // without a deserializer.
    return deserializable?.fromJsonOrNull(value) ?: value as? T
}
