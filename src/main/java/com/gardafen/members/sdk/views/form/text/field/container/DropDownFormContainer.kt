package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.PulseFullWidthSpinner

/**
 * A container that picks one of the field's options from a drop-down list.
 */
interface DropDownFormContainer : FormContainer {

    /** The spinner showing the selected option (a PulseFullWidthSpinner). */
    val dropDown: View

    val downArrow: View?

    fun setDropdownSelection(index: Int)

    fun setDropDownSelectedListener(dropDownSelectedListener: DropDownSelectedListener)

    fun setSpinnerEventListener(listener: PulseFullWidthSpinner.OnSpinnerEventsListener?)

    fun closeDropDown()

    /** Replaces the list of options with the one the property carries. */
    fun updateDropDown(property: FieldProperty)

    fun interface ItemChangedListener {
        fun onItemChanged()
    }
}
