package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import com.gardafen.members.sdk.data.Field

/**
 * What a [FormTextLabel] shows for its field: the text (the title, else the text), where its icon
 * goes (an image on the right with TDFieldOptionRight, else on the left; none without an image),
 * whether it sits in the footer, and whether it takes focus (a label with an action or links).
 */
internal class FormTextLabelViewModel(
    context: Context,
    tdField: Field,
) : AbstractFormTextLabelViewModel(context, tdField) {

    val labelText: String? = tdField.title?.takeIf { it.isNotEmpty() } ?: tdField.text

    val iconPosition: FormTextLabel.IconPosition? = when {
        tdField.image.isNullOrEmpty() -> null
        hasOptionRight -> FormTextLabel.IconPosition.RIGHT
        else -> FormTextLabel.IconPosition.LEFT
    }

    val hasIcon: Boolean = iconPosition != null

    val isFooter: Boolean = tdField.isFooter

    val isFocusable: Boolean = tdField.action != null || !tdField.links.isNullOrEmpty()
}
