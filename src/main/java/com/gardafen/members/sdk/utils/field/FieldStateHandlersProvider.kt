package com.gardafen.members.sdk.utils.field

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.field.FieldProperty

/**
 * How a property is applied to a view that does not apply it itself (not IFieldPropertyAware).
 */
fun interface FieldStateHandlersProvider {

    /** The handler of the property's type, or null when there is none. */
    fun handlerFor(type: FieldProperty.Type): ((View, FieldProperty) -> Unit)?

    companion object {
        /** Enables or disables any view; clears the input of a text view. */
        @JvmField
        val DEFAULT = FieldStateHandlersProvider { type ->
            when (type) {
                FieldProperty.Type.IS_ENABLED -> { view, property -> view.isEnabled = property.value.toBoolean() }
                FieldProperty.Type.CLEAR_INPUT -> { view, _ -> (view as? TextView)?.text = "" }
                else -> null
            }
        }
    }
}
