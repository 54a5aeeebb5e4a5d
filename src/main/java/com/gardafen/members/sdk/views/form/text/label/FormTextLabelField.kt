/*
 * Adds a "formTextLabel" field to the root as a label view, making its links tappable through the
 * controller actions first.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.extensions.setLinks

/**
 * Shows a "formTextLabel" field as a [FormTextLabel], with the field's links made tappable in its
 * text (each opens through the controller).
 */
object FormTextLabelField {

    const val TYPE = "formTextLabel"

    fun create(
        context: Context,
        root: ViewGroup,
        field: Field,
        position: Int,
        controllerActions: IFieldControllerActions
    ): Boolean {
        val view = FormTextLabel(context, field)
        // Links are attached only for a non-empty list; a null or empty list leaves the label as
        // plain text.
        field.links?.takeIf { it.isNotEmpty() }?.let { view.label.setLinks(it, controllerActions = controllerActions) }
        val added = UIFactory.Helpers.addFieldWithParams(context, root, position, view, field)
        // The extra layout params are applied only inside a ConstraintLayout; the result of adding
        // the view is returned in either case.
        if (root is ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
        }
        return added
    }
}
