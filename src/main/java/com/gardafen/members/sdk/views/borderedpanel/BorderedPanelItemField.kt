/*
 * Turns a borderedPanelItem field into a BorderedPanelItemView, showing each part only when its
 * data is present. When the field has a layout, a GradientDrawable built from that layout becomes
 * the background. A tap is wired only when the field has an action. The field's view is set before
 * the view is added, and constraint params are applied after adding when the root is a
 * ConstraintLayout.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.Misc
import org.json.JSONObject

/**
 * Shows a "borderedPanelItem" field as a [BorderedPanelItemView]: the title, the text as the
 * subtitle, the field data's "details" with the field's links in them, the image (a drawable
 * name) as the icon, and a caret when a tap runs the field's action. The layout's border, corner
 * radius and background colour draw the panel.
 */
object BorderedPanelItemField {

    const val TYPE = "borderedPanelItem"

    fun create(
        context: Context,
        root: ViewGroup,
        field: Field,
        position: Int,
        controllerActions: IFieldControllerActions
    ): Boolean {
        val view = BorderedPanelItemView(context, controllerActions = controllerActions)
        view.setTitle(field.title)
        view.setTitleVisible(!field.title.isNullOrEmpty())
        view.setSubtitle(field.text)
        view.setSubtitleVisible(!field.text.isNullOrEmpty())
        // Details come from a JSONObject under "field_data" in the field data; a missing or
        // non-object entry gives an empty string.
        val details = (field.data?.get("field_data") as? JSONObject)?.optString("details").orEmpty()
        view.setDetails(details)
        view.setDetailsVisible(details.isNotEmpty())
        // Links are set only when there are links and details to put them in.
        field.links?.takeIf { it.isNotEmpty() && details.isNotEmpty() }?.let { view.setDetailsLinks(it) }
        // A resource id of 0 counts as no icon, so neither a missing nor an unknown image name
        // sets one.
        val hasIcon = Misc.getImageResourceId(context, field.image) != 0
        if (hasIcon) {
            view.setIconFromResourceName(field.image)
        }
        view.setIconVisible(hasIcon)
        view.setCarrotIconVisible(field.action != null)
        // Without a layout the view keeps its own background.
        field.layout?.let { layout ->
            view.background = GradientDrawable().apply {
                // A null or empty colour string leaves the drawable with no fill.
                layout.backgroundColor?.takeIf { it.isNotEmpty() }
                    ?.let { setColor(ColorUtils.colorForColorString(context, it)) }
                layout.cornerRadius?.let { cornerRadius = DimensionUtils.dpToPx(context, it).toFloat() }
                // A stroke is drawn only when a border style can be read from the layout.
                BorderStyle.fromLayoutOrNull(layout)?.let { border ->
                    setStroke(DimensionUtils.dpToPx(context, border.thickness), border.color)
                }
            }
        }
        if (field.action != null) {
            // The tap goes to the field's click listener; with none set it does nothing.
            view.setOnClickListener { field.clickActionListener?.onFieldClicked(field) }
        }
        field.view = view
        val added = UIFactory.Helpers.addFieldWithParams(context, root, position, view, field)
        if (root is ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
        }
        return added
    }
}
