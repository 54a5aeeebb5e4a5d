/*
 * Extension helpers that read a Field's configuration and walk its nested structure. Most Boolean
 * properties only check whether the field's params list contains a fixed option string, and a null
 * params list reads as false. The tree helpers descend recursively through fieldLayouts and their
 * containerFields, parent first, to flatten fields or views or to find the first match.
 * getFieldDataValue reads a raw value through Misc.fieldDataObject and, for JSON objects, converts
 * it with a deserializer looked up by type in JsonDeserializableContainer. The link properties
 * combine title, links and the bold marker URL to decide focus and link handling.
 */
@file:JvmName("FieldUtils")

package com.gardafen.members.sdk.utils

import android.view.View
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.utils.extensions.LINK_URL_BOLD
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

const val FIELD_PARAMS_KEY = "params"
/**
 * A field counts as a system message when its params share at least one entry with this array.
 */
private val SYSTEM_MESSAGE_PARAMS =
    arrayOf(
        "TDFieldOptionMessagingAutoResponse",
        "TDFieldOptionMessagingActionList",
        "TDFieldOptionMessagingSystem",
    )

// JSON values are turned into T by the deserializer registered for T; anything else is returned as is.
inline fun <reified T> Field.getFieldDataValue(key: String): T? {
    // T is reified so that T::class can serve as the key for the deserializer lookup below.
    val dataValue = Misc.fieldDataObject(this, key)
    if (dataValue is JSONObject) {
        val container = JsonDeserializableContainer
        // Both failures, a missing entry and a failed cast, are caught here and logged, so the
        // caller gets a null deserializer instead of an exception.
        val deserializer =
            runCatching {
                val deserializable =
                    container.jsonDeserializableMap[T::class]
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                                "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap",
                        )
                // Because of type erasure this cast checks only that the entry is some
                // JsonDeserializable, so the exception below fires only for entries of an
                // unrelated type.
                deserializable as? JsonDeserializable<T>
                    ?: throw IllegalStateException(
                        "Deserializable [${deserializable::class}] can not be cast to [${T::class}]",
                    )
            }.onFailure { Logger.TDLogE(container, it.message) }
                .getOrNull()
        // If there is no deserializer or fromJsonOrNull yields null, control falls through to the
        // plain cast.
        deserializer?.fromJsonOrNull(dataValue)?.let { return it }
    }
    // The cast is checked against the reified T, so a value of another type comes back as null
    // rather than throwing.
    return dataValue as? T
}

val Field.isActionable: Boolean get() = action != null || clickActionListener != null

val Field.isFocusable: Boolean
    get() {
        // && binds tighter than ||, so the first branch needs an action whose type is non-empty,
        // and a click listener alone never makes the field focusable. The second branch needs a
        // real link whose text appears in the title.
        return (action != null || clickActionListener != null) &&
            action?.type?.isNotEmpty() == true ||
            (
                title != null && links != null &&
                    links.any { link -> link.isRealLink && containsLinkInTitle(link) }
            )
    }

/**
 * True only for exactly one link whose string equals the field text, ignoring case. For example,
 * text "Terms" with a single link string "terms" gives true.
 */
val Field.isFullyLinkable: Boolean
    get() {
        return title != null && !links.isNullOrEmpty() &&
            links.size == 1 && links[0].string.equals(text.toString(), ignoreCase = true)
    }

val Field.isLinkable: Boolean get() = title != null && !links.isNullOrEmpty()

/**
 * The same test as the link branch of isFocusable: bold-only links, or links whose text is missing
 * from the title, do not count.
 */
val Field.isRealLinkable: Boolean
    get() =
        title != null && !links.isNullOrEmpty() &&
            links.any { link -> link.isRealLink && containsLinkInTitle(link) }

/**
 * A null links list counts as zero links.
 */
val Field.hasMoreThanOneLink: Boolean
    get() = (links?.size ?: 0) > 1

val Field.accessibilityLabelOrName: String?
    get() {
        // A blank label, not just a null one, falls back to the name.
        return if (accessibilityLabel.isNullOrBlank()) name else accessibilityLabel
    }

val Field.accessibilityLabelOrTitle: String?
    get() {
        return if (accessibilityLabel.isNullOrBlank()) title else accessibilityLabel
    }

val Field.hasAccessibilityLabel: Boolean get() = !accessibilityLabel.isNullOrBlank()

val Field.hasAccessibilityHint: Boolean get() = !accessibilityHint.isNullOrBlank()

val Field.isSystemMessage: Boolean
    get() {
        return SYSTEM_MESSAGE_PARAMS
            .intersect(params.toSet())
            .isNotEmpty()
    }

/**
 * Stored in the data map under "field_data". The getter yields null when that entry is missing or
 * is not a JSONObject.
 */
var Field.fieldData: JSONObject?
    get() = data["field_data"] as? JSONObject
    set(value) {
        data["field_data"] = value
    }

val Field.minLength: Int?
    get() {
        // as? Int gives null when the stored number is another type, such as Long or Double.
        return Misc.fieldDataObject(this, "min_length") as? Int
    }

val Field.maxLength: Int?
    get() {
        return Misc.fieldDataObject(this, "max_length") as? Int
    }

val Field.numberOfLines: Int?
    get() = fieldData?.optInt("fieldOptionNumberOfLines")?.takeIf { it > 0 }

/**
 * A link pointing at LINK_URL_BOLD only styles text and is not a navigable link.
 */
val Link.isRealLink inline get() = url != LINK_URL_BOLD

/**
 * Case-sensitive substring test. A null link, link string or title gives false.
 */
fun Field.containsLinkInTitle(link: Link?): Boolean {
    val string = link?.string ?: return false
    return title?.contains(string) ?: false
}

inline fun <reified V : View> BaseViewController.findFieldByName(name: String): V? {
    // Yields null when the name is absent from the controller's fields map or the stored object is
    // not a V.
    return fields[name] as? V
}

/**
 * Pre-order flattening: A with a layout holding B (whose child is C) and then D gives [A, B, C,
 * D].
 */
fun Field.allFields(): List<Field> {
    val fields = mutableListOf<Field>()
    fields.add(this)
    fieldLayouts?.forEach { fieldLayout ->
        fieldLayout.containerFields?.forEach { field -> fields.addAll(field.allFields()) }
    }
    return fields
}

/**
 * Same order as allFields, but a field without a view adds nothing itself while its children are
 * still visited.
 */
fun Field.allViews(): List<View> {
    val views = mutableListOf<View>()
    view?.run { views.add(this) }
    fieldLayouts?.forEach { fieldLayout ->
        fieldLayout.containerFields?.forEach { field ->
            views.addAll(field.allViews())
        }
    }
    return views
}


/**
 * A field that appears both at the top level and nested inside another field is added twice.
 */
fun List<Field>.all(): List<Field> {
    val all = mutableListOf<Field>()
    this.forEach {
        all.addAll(it.allFields())
    }
    return all
}

/**
 * Each field is tested before its nested fields. With the default ignoreNestedFields = true, only
 * the receiver's own elements are searched.
 */
fun Collection<Field>.findFieldBy(
    ignoreNestedFields: Boolean = true,
    predicate: (Field) -> Boolean
): Field? {
    forEach { field ->
        if (predicate(field)) {
            return field
        }

        if (!ignoreNestedFields) {
            field.fieldLayouts?.forEach { layout ->
                layout?.containerFields?.findFieldBy(ignoreNestedFields, predicate)?.run {
                    // forEach is inline, so this labelled return exits findFieldBy directly from
                    // inside the lambda with the nested match.
                    return@findFieldBy this
                }
            }
        }
    }
    return null
}

val Field.canClearInput: Boolean
    get() {
        return params?.contains("TDFieldOptionIconClearInput") == true
    }

/**
 * The international option selects a day-first pattern, otherwise month-first is used.
 */
val Field.datePattern: String
    get() =
        if (params?.contains("TDFieldOptionInternationalFormat") == true) {
            "dd/MM/yyyy"
        } else {
            "MM/dd/yyyy"
        }

val Field.hasBottomDivider: Boolean
    get() {
        return params?.contains("TDFieldOptionHasBottomDivider") == true
    }

val Field.hasMaxLinesLimit: Boolean
    get() {
        return params?.contains("TDFieldOptionNumberOfLines") == true
    }

val Field.hasOptionIgnore: Boolean
    get() = params?.contains("TDFieldOptionIgnore") ?: false

val Field.shouldHideTitle: Boolean
    get() {
        return params?.contains("TDFieldOptionHideTitle") == true
    }

val Field.shouldReturnArray: Boolean
    get() = params?.contains("TDFieldOptionReturnArray") ?: false

val Field.shouldReturnFullBool: Boolean
    get() = params?.contains("TDFieldOptionReturnFullBool") ?: false

val Field.shouldShowDividerBetweenItems: Boolean
    get() {
        return params?.contains("TDFieldOptionShowDividerBetweenItems") == true
    }

val Field.showCharacterCounter: Boolean
    get() {
        return params?.contains("TDFieldOptionShowCharacterCounter") == true
    }

val Field.hasAsyncValidation: Boolean
    /**
     * Renames the JVM getter so Java callers see hasAsyncValidation() rather than
     * getHasAsyncValidation().
     */
    @JvmName("hasAsyncValidation")
    get() {
        return params?.contains("TDFieldOptionAsyncValidation") == true
    }

/**
 * Safe on a null field: a null field or null params gives false.
 */
fun Field?.hasParam(param: String): Boolean {
    return this?.params?.contains(param) == true
}

val Field.isAgreement: Boolean
    get() {
        return params?.contains("TDFieldOptionIsAgreement") == true
    }

val Field.isChipToggle: Boolean
    get() {
        return params?.contains("TDFieldOptionToggleSuggestionChip") == true
    }

val Field.isCountryPhoneNumber: Boolean
    get() {
        return params?.contains("TDFieldOptionCountryPhoneNumber") == true
    }

val Field.isCountryPickerDisabled: Boolean
    get() {
        return params?.contains("TDFieldOptionDisabledCountryPicker") == true
    }

val Field.isCreditCardExpDate: Boolean
    get() {
        return params?.contains("TDFieldOptionCreditCardExpDate") == true
    }

val Field.isDatePicker: Boolean
    get() = params?.contains("TDFieldOptionDatePicker") ?: false

val Field.isFocusForWrapperOnly: Boolean get() = params?.contains("TDFieldOptionFocusForWrapperOnly") == true

val Field.isHTML inline get() = params?.contains("TDFieldOptionHTML") == true

val Field.isHeading inline get() = params?.contains("TDFieldOptionHeading") == true

val Field.isHidden inline get() = params?.contains("TDFieldOptionHidden") == true

/**
 * True when the field is either locked or view-only.
 */
val Field.isInputDisabled inline get() = params?.contains("TDFieldOptionLocked") == true || params?.contains("TDFieldOptionViewOnly") == true

val Field.isInternationalFormat: Boolean
    get() {
        return params?.contains("TDFieldOptionInternationalFormat") == true
    }

val Field.isLocked inline get() = params?.contains("TDFieldOptionLocked") == true

val Field.isMarkdown inline get() = params?.contains("TDFieldOptionMarkdown") == true

val Field.isNotAccessible inline get() = params?.contains("TDFieldOptionIsNotAccessible") == true

val Field.isOptionLink inline get() = params?.contains("TDFieldOptionIsLink") == true

val Field.isOptional inline get() = params?.contains("TDFieldOptionIsOptional") == true

val Field.isPhoneInternational: Boolean
    get() {
        return params?.contains("TDFieldOptionPhoneInternationalFormat") == true
    }

val Field.isPhoneNumber: Boolean
    get() {
        return params?.contains("TDFieldOptionPhoneNumber") == true
    }

val Field.isSearch inline get() = params?.contains("TDFieldOptionSearch") == true

val Field.isSelectSingleChip: Boolean
    get() {
        return params?.contains("TDFieldOptionSelectSingleSuggestionChip") == true
    }

/**
 * Either of the two password options enables the show/hide control.
 */
val Field.isShowHidePassword inline get() = params?.contains("TDFieldOptionShowHidePassword") == true || params?.contains("TDFieldOptionShowPasswordButton") == true

val Field.isViewOnly inline get() = params?.contains("TDFieldOptionViewOnly") == true

/**
 * Returns true at the first requested param found. An empty or null params list, or no arguments,
 * gives false.
 */
fun Field?.hasAnyParams(vararg params: String): Boolean {
    return this?.params?.run {
        // The null from this branch reaches the elvis below and becomes false, while the returns
        // inside forEach leave hasAnyParams itself.
        if (isEmpty()) return@run null
        params.forEach { param ->
            if (contains(param)) return true
        }
        return false
    } ?: false
}

/**
 * Does nothing when the field has no action.
 */
fun Field.addToActionData(
    key: String,
    value: Any?
) {
    val action = this.action ?: return
    // When data is null, a new object is created and assigned back. Otherwise the existing object
    // is changed in place. Android's JSONObject.put removes the key when value is null.
    val actionData = action.data ?: JSONObject()
    actionData.put(key, value)
    action.data = actionData
}

fun Field.copy(): Field {
    // Hands the receiver's own fields, screen, screenFooter, screenHiddenFields and conditional to
    // deepCopy as its arguments, in that order.
    return deepCopy(
        fields,
        screen,
        screenFooter,
        screenHiddenFields,
        conditional
    )
}
