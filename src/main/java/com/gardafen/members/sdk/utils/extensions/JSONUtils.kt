package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Conditional
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Convenient iteration of JSON object items.
 */
fun JSONArray.asJsonObjectList(): List<JSONObject> = ArrayList<JSONObject>().also { list ->
    for (i in 0 until length()) {
        // optJSONObject returns null for elements that are not objects, so those are skipped and
        // the list can be shorter than the array.
        optJSONObject(i)?.let { list.add(it) }
    }
}

/**
 * Convenient conversion of a [JSONArray] to a list.
 */
inline fun <reified T : Any?> JSONArray.toList(): List<T> = ArrayList<T>().also { list ->
    for (i in 0 until length()) {
        // JSONObject.NULL is not Kotlin null, so explicit nulls are kept and must pass the cast;
        // an element that is not a T throws ClassCastException.
        opt(i)?.let { list.add(it as T) }
    }
}

/**
 * Generates a simple data class from a [JSONObject].
 */
inline fun <reified T : Any> JSONObject.parseOrNull(): T? = runCatching {
    (JsonDeserializableContainer.jsonDeserializableMap[T::class]
        ?: error("No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"))
        .let { deserializable ->
            deserializable as? JsonDeserializable<T>
                ?: error("Deserializable [${deserializable::class}] can not be cast to [${T::class}]")
        }
}.onFailure { e ->
    Logger.TDLogE(JsonDeserializableContainer, e.message)
}.getOrNull()?.fromJsonOrNull(this)

/**
 * Generates a list of simple data class instances from a [JSONArray].
 */
inline fun <reified T : Any> JSONArray.parseOrNull(): List<T>? = runCatching {
    (JsonDeserializableContainer.jsonDeserializableMap[T::class]
        ?: error("No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"))
        .let { deserializable ->
            deserializable as? JsonDeserializable<T>
                ?: error("Deserializable [${deserializable::class}] can not be cast to [${T::class}]")
        }
}.onFailure { e ->
    Logger.TDLogE(JsonDeserializableContainer, e.message)
}.getOrNull()?.fromJsonOrNull(this)

/**
 * Transforms a [JSONObject] to a [Map] of selected instances.
 */
inline fun <reified T : Any> JSONObject.toMapOfInstances(): Map<String, T> = LinkedHashMap<String, T>().apply {
    // Values that are not T are silently dropped.
    keys().forEach { key ->
        this@toMapOfInstances.get(key).let { item ->
            if (item is T) {
                set(key, item)
            }
        }
    }
}

/**
 * Returns the value associated with [key] cast to [T].
 */
inline fun <reified T : Any> JSONObject.getValue(key: String) = opt(key) as T

/**
 * Generates a [Map] from a [JSONObject] instance.
 */
fun <V : Any> JSONObject.asMap(selector: JSONObject.(key: String) -> V): Map<String, V> = LinkedHashMap<String, V>().apply {
    keys().forEach { key ->
        set(key, selector(key))
    }
}

/**
 * Generates a [Map] with [String] values from a [JSONObject] instance.
 */
fun JSONObject.asMapOfStrings(): Map<String, String> = LinkedHashMap<String, String>().apply {
    // getString converts non-string values to text rather than skipping them.
    keys().forEach { key ->
        set(key, getString(key))
    }
}

/**
 * Returns a [JSONObject] containing only keys matching the given [predicate].
 */
fun JSONObject.filterKeys(predicate: JSONObject.(key: String) -> Boolean): JSONObject {
    return JSONObject().apply {
        // The labeled receiver is required because inside apply, this is the new object.
        this@filterKeys.keys().forEach { key ->
            if (this@filterKeys.predicate(key)) {
                // Values are put by reference, so nested objects are shared with the original.
                put(key, this@filterKeys.get(key))
            }
        }
    }
}

/**
 * Adds all entries from the given [json] object to this one.
 *
 * If [json] contains a key that exists in this object, the value
 * from [json] overrides the existing one.
 *
 * @param json The source JSONObject whose entries will be copied.
 */
fun JSONObject.putAll(json: JSONObject?) {
    // Explicit nulls in json are skipped, so they never clear an existing key here; a null json is
    // a no-op.
    json?.keys()?.forEach { key ->
        if (!json.isNull(key)) {
            put(key, json[key])
        }
    }
}

/**
 * Builds a [Collection] of the values selected for each key.
 */
fun <V : Any> JSONObject.values(selector: JSONObject.(key: String) -> V): Collection<V> {
    return mutableListOf<V>().apply {
        keys().forEach { key ->
            add(selector(key))
        }
    }
}

/**
 * Applies the given [action] to each [JSONObject] in the array.
 *
 * @param action The action to perform on each [JSONObject].
 */
fun JSONArray.forEach(action: (JSONObject) -> Unit) {
    // getJSONObject throws on an element that is not an object, unlike asJsonObjectList, which
    // skips it.
    for (i in 0 until this.length()) {
        action(this.getJSONObject(i))
    }
}

/**
 * Appends all elements from [array] into this [JSONArray].
 *
 * @param array The source JSONArray whose elements will be appended.
 */
operator fun JSONArray.plusAssign(array: JSONArray) {
    for (i in 0 until array.length()) {
        // Throws on the first element that is not an object, leaving the earlier ones already
        // appended.
        put(array.getJSONObject(i))
    }
}

/**
 * Transforms each [JSONObject] in the array into a [List] using the provided [action] function.
 */
fun <R : Any> JSONArray.mapJsonObjects(action: (JSONObject) -> R) = List(length()) { index -> action(optJSONObject(index)) }

/**
 * Transforms each [JSONObject] in the array into a [List] using
 * the provided [action] function. Results that are `null` are skipped.
 */
fun <R : Any> JSONArray.mapNotNullJsonObjects(action: (JSONObject) -> R?): List<R> = mutableListOf<R>().apply {
    for (i in 0 until length()) {
        // Null results are dropped, so output indexes need not match array indexes.
        action(optJSONObject(i))?.let { addedItem ->
            add(addedItem)
        }
    }
}

/**
 * Transforms each element of the array into a [List]
 * using the provided [action] function.
 *
 * The [action] function receives the raw value from [JSONArray.opt].
 *
 * If [action] returns `null`, the resulting element is skipped.
 */
fun <R : Any> JSONArray.mapNotNull(action: (Any?) -> R?): List<R> = mutableListOf<R>().apply {
    for (i in 0 until length()) {
        // Explicit nulls arrive as JSONObject.NULL, not Kotlin null, so action must filter them
        // itself.
        action(opt(i))?.let { result ->
            add(result)
        }
    }
}

/**
 * Parses a [JSONArray] of fields into a list of [Field].
 */
fun JSONArray.parseFields(
    isFooter: Boolean,
    screen: Screen,
    conditional: Conditional? = null,
): List<Field> = mutableListOf<Field>().also { fields ->
    ScreenParser.parseFields(fields, this, isFooter, screen, conditional)
}

/**
 * Parses a [JSONObject] into a [Field] instance
 */
fun JSONObject.parseField(
    fields: List<Field>? = null,
    isFooter: Boolean = false,
    screen: Screen? = null,
    conditional: Conditional? = null,
): Field = ScreenParser.parseField(this, fields, isFooter, screen, conditional)

/**
 * Safely retrieves a value of type [T] associated with the given [name] on a [JSONObject],
 * returning `null` if the key is missing, the value is explicitly `null`, the type
 * conversion fails, or the requested type is unsupported.
 */
inline fun <reified T : Any> JSONObject.getOrNull(name: String): T? {
    // Rejects both a missing key and an explicit JSONObject.NULL before any getter runs.
    if (has(name) && !isNull(name)) {
        try {
            return when (T::class) {
                Boolean::class -> getBoolean(name) as T
                Double::class -> getDouble(name) as T
                // The getters coerce compatible values: 3.9 yields 3 and "7" yields 7; values that
                // cannot convert throw JSONException, caught below.
                Int::class -> getInt(name) as T
                Long::class -> getLong(name) as T
                // Any non-null value is turned into text, so 5 yields "5".
                String::class -> getString(name) as T
                JSONObject::class -> getJSONObject(name) as T
                JSONArray::class -> getJSONArray(name) as T
                else -> {
                    Logger.TDLogE(this, "Unsupported JSON type [${T::class.qualifiedName}]")
                    null
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; the caller always gets null.
            Logger.TDLogE(this, e.message)
        }
    }
    return null
}

// MARK: - JSONObject Recipes

/**
 * Creates a deep copy of the current [JSONObject].
 *
 * @return A new independent copy of this [JSONObject].
 */
fun JSONObject.copy(): JSONObject = JSONObject(this.toString())

/**
 * Adds a [key] with a [JSONObject] [value] only if the key does not already exist.
 *
 * If the key is already present, the existing value is preserved and this method
 * returns `this` without modifying the object.
 *
 * @param key The key to add.
 * @param value The value to associate with the key.
 * @return This [JSONObject] instance, allowing method call chaining.
 *
 * Example:
 * ```
 * json.putIfAbsent("a", innerJson)
 *     .putIfAbsent("b", anotherJson)
 * ```
 */
fun JSONObject.putIfAbsent(key: String, value: JSONObject): JSONObject {
    // has() is true for a key holding JSONObject.NULL, so that null is kept.
    if (!this.has(key)) {
        put(key, value)
    }
    return this
}

/**
 * Recursively merges the contents of [source] into this [JSONObject].
 *
 * @param source The [JSONObject] to merge into this one.
 * @return This [JSONObject] instance with merged data.
 *
 * Behavior:
 * - If a key does not exist, it is added.
 * - If both values are `JSONObject`, they are merged recursively.
 * - If both values are `JSONArray`, the source elements are appended.
 * - Otherwise, the value from [source] replaces the existing one.
 */
fun JSONObject.deepMerge(source: JSONObject): JSONObject {
    for (key in source.keys()) {
        val sourceValue = source.get(key)

        // The source value is stored by reference, so nested objects added here stay shared with
        // source.
        if (!this.has(key)) {
            this.put(key, sourceValue)
            continue
        }

        when {
            // Merge recursively if both are JSONObjects.
            sourceValue is JSONObject && this.optJSONObject(key) != null -> {
                // The nested object is merged in place, so no put back is needed.
                val thisObj = this.optJSONObject(key)
                // It is impossible for null
                thisObj.deepMerge(sourceValue)
            }
            // Merge arrays by concatenating elements.
            sourceValue is JSONArray && this.optJSONArray(key) != null -> {
                val thisArr = this.optJSONArray(key)!!
                // Arrays are concatenated without removing duplicates: [1,2] merged with [2,3]
                // gives [1,2,2,3].
                for (i in 0 until sourceValue.length()) {
                    thisArr.put(sourceValue.get(i))
                }
            }
            // Otherwise, overwrite with source value.
            else -> {
                // Mismatched types, such as an object against a string, or scalars, including
                // JSONObject.NULL, replace the existing value.
                this.put(key, sourceValue)
            }
        }
    }
    // The receiver itself is mutated; the return value only allows chaining.
    return this
}

/**
 * Returns `true` if this [JSONObject] contains at least one key-value pair.
 */
inline val JSONObject.isNotEmpty: Boolean
	get() = length() > 0
