package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldProperty

/**
 * A field view that an action-event state can change (clear its input, enable it, swap its
 * image...).
 */
interface IFieldPropertyAware {

    /** Applies [property]; false when this view does not handle its type. */
    fun applyProperty(property: FieldProperty): Boolean
}
