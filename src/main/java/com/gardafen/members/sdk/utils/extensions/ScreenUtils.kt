package com.gardafen.members.sdk.utils.extensions

import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.findFieldBy
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

/**
 * Extension function for getting a Screen field by [key] from its data object retrieved by [Misc.screenDataObject].
 *
 * @param key The key of the screen data object field to be returned
 * @return The screen data object field matching the provided [key]
 */
inline fun <reified T : Any> Screen.getScreenDataValue(key: String): T? {
  val screenDataObj = Misc.screenDataObject(this, key)
  return if (screenDataObj is JSONObject) {
    // A missing registry entry or a mismatched deserializer is logged and becomes null here
    // instead of throwing, so the caller still gets the raw-object fallback below.
    val dObj = runCatching {
      val deserializable = JsonDeserializableContainer.jsonDeserializableMap[T::class]
        ?: error("No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap")
      // The generic argument is erased at runtime, so this cast only checks that the entry is a
      // JsonDeserializable.
      deserializable as? JsonDeserializable<T>
        ?: error("Deserializable [${deserializable::class}] can not be cast to [${T::class}]")
    }.getOrElse {
      Logger.TDLogE(JsonDeserializableContainer, it.message)
      null
    }

    // Without a deserializer, or when it yields null, the raw JSONObject is returned only if T
    // accepts it; otherwise the result is null.
    dObj?.fromJsonOrNull(screenDataObj) ?: screenDataObj as? T
  } else screenDataObj as? T
}

/**
 * Extension function to return whether a screen has custom rules.
 *
 * @returns A boolean indicating whether a screen has a rule defined on any of its fields
 */
fun Screen.hasFieldsWithConditionalRules(): Boolean = fields.any { it.rules.isNotEmpty() }

/**
 * Extension function to get screen's data object.
 *
 * @return A [JSONObject] with data available for current screen.
 */
fun Screen.getScreenData(): JSONObject? {
  // Null when data is null or when "screen_data" holds something other than a JSONObject.
  return data?.get("screen_data") as? JSONObject
}

/**
 * Delete views that are registered for dismiss when user press system back button.
 */
internal fun Screen.deleteOnBackPressedViews() {
  fields.filter {
    it.params.contains("TDFieldOptionDeleteOnBackPressed")
  }.forEach {
    // The view is detached from its parent before the reference is cleared, so the field no longer
    // counts in containsOnCloseDeleteField.
    val viewParent = it.view?.parent
    (viewParent as? ViewGroup)?.removeView(it.view)
    it.view = null
  }
}

/**
 * Return if screen contains field that are registered for dismiss when user press system back button and their
 * associated view is not null.
 *
 * @return A boolean which indicate if screen contains field whith delete on back pessed param, and view has to be
 * deleted
 */
@JvmName("containsOnCloseDeleteField")
fun Screen.containsOnCloseDeleteField(): Boolean {
  return fields.any {
    // A flagged field whose view was already deleted is ignored, so repeated back presses find
    // nothing left to delete.
    it.params.contains("TDFieldOptionDeleteOnBackPressed") && it.view != null
  }
}

/**
 * From [Screen.fields] and [Screen.footerFields], this method will try to find a [Field] on which
 * the provided [predicate] returns true and return its view casted to [T].
 *
 * @param ignoreNestedFields Will try to match a view only with parent, 1st level, fields if `true`. It performs a linear
 * search if `false`
 * @param predicate A predicate on which to match a [Field]
 *
 * @return A view casted to [T] matching the provided [predicate] and [ignoreNestedFields].
 */
inline fun <reified T : View> Screen.findFieldView(
  ignoreNestedFields: Boolean = true,
  noinline predicate: (field: Field) -> Boolean
): T? {
  val fields = fields + footerFields
  return fields.findFieldBy(ignoreNestedFields, predicate)?.view as? T
}

/**
 * Find a [Field] with matching name from all available fields
 * (in [Screen.fields] and [Screen.footerFields])
 *
 * @param name [Field.name] to match
 * @param ignoreNestedFields Will try to match a view only with parent, 1st level, fields if `true`. It performs a linear
 * search if `false`
 *
 * @return A [Field] matching the provided [name]
 */
internal fun Screen.findFieldByName(name: String, ignoreNestedFields: Boolean = true): Field? {
  val fields = fields + footerFields
  return fields.findFieldBy(ignoreNestedFields) { it.name == name }
}

/**
 * @return All fields (in [Screen.fields] and [Screen.footerFields])
 */
internal fun Screen.getAllFields(): List<Field> {
  // Body fields come first, then footer fields.
  return buildList {
    addAll(fields)
    addAll(footerFields)
  }
}
