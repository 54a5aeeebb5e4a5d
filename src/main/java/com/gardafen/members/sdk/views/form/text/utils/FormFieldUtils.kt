package com.gardafen.members.sdk.views.form.text.utils

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.views.FormTextFieldContainer

/**
 * Texts that a FormTextFieldContainer shows around its input.
 */
object FormFieldUtils {

    /**
     * The line under the title: field_data "helperText", localized; null when absent or blank.
     */
    @JvmStatic
    fun buildHelperText(field: Field, context: Context): String? {
        val helper = Misc.fieldDataObject(field, FormTextFieldContainer.HELPER_TEXT_KEY) as? String
        return helper?.takeIf { it.isNotBlank() }?.localized()
    }

    /**
     * The hint of the input: the field's placeholder, localized; null when absent or blank.
     */
    @JvmStatic
    fun createPlaceholder(field: Field): String? =
        field.placeholder?.takeIf { it.isNotBlank() }?.localized()
}
