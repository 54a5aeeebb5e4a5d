/*
 * Renders an 'image' field as an ImageView. The image comes from an http(s) URL through
 * ImageLoader or from a drawable resource looked up by name. Construction links the field to this
 * view, wires the click action when one exists, applies inner padding and then runs
 * configureImage. configureImage sets alignment, margins, size, the accessibility label and the
 * tint from the field's params and text. Later, applyProperty can swap the image or the tint.
 * onDraw mirrors the bitmap when the field's flip param is set. The value-handler methods do
 * nothing, because an image carries no value.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import kotlin.math.roundToInt

/**
 * Implements support for handling 'image' fields.
 */
@SuppressLint("AppCompatCustomView", "ViewConstructor")
class TDImage(
    context: Context,
    private val tdField: Field,
    private val controller: BaseViewController
) : ImageView(context), IFieldPropertyAware, FieldValueHandler {

    init {
        /** Relate TDField and View instances */
        tdField.view = this

        // A click listener is attached only when the field has an action or action-event states,
        // so plain images stay non-clickable.
        if (tdField.action != null || FieldActionEventUtil.getActionEventStates(tdField) != null) {
            setOnClickListener { tdField.clickActionListener?.onFieldClicked(tdField) }
        }

        // Setup inner padding if provided
        val innerPadding: Padding? = tdField.layout?.innerPadding
        if (innerPadding != null) {
            setPadding(innerPadding)
        }
        configureImage()
    }

    /**
     * Returns false only when a non-URL name maps to resource id 0. A URL is loaded asynchronously
     * and counts as success before it arrives.
     */
    private fun setImage(image: String?): Boolean {
        if (URLUtil.isHttpUrl(image) || URLUtil.isHttpsUrl(image)) {
            // The URL checks above have already passed, so the empty-string fallback is not
            // reached in practice.
            loadUrlImage(image ?: "")
        } else {
            val resId = Misc.getImageResourceId(context, image)
            if (resId == 0) {
                return false
            }
            setImageResource(resId)
        }
        return true
    }

    private fun configureImage() {
        // With no image found, layout, accessibility and tint setup are all skipped.
        if (!setImage(tdField.image)) {
            return
        }

        /**
         * Image alignment
         */
        if (tdField.params.contains("TDFieldOptionLeft")) {
            scaleType = ScaleType.FIT_START
        } else if (tdField.params.contains("TDFieldOptionRight")) {
            scaleType = ScaleType.FIT_END
        }

	    // Edge-to-edge stretches the image to fill the row with zero side margins, and this FIT_XY
	    // overrides any left or right alignment set above. Other images get the standard
	    // horizontal margin on both sides.
	    val defaultSidesMargin = if (tdField.params.contains("TDFieldOptionEdgeToEdge")) {
		    scaleType = ScaleType.FIT_XY
		    adjustViewBounds = true
		    0
	    } else {
		    context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
	    }

        /**
         * Image layout
         **/
        var width = ViewGroup.LayoutParams.MATCH_PARENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Without a size parsed from the text, the image fills the width and wraps its height.
        // Example: a 100x50 rect at density 2.0 becomes 200x100 px.
        if (!tdField.text.isNullOrEmpty()) {
            val rect: Rect? = Misc.parseImageSize(tdField.text)
            if (rect != null) {
                width = (rect.width() * ApiInstance.density).roundToInt()
                height = (rect.height() * ApiInstance.density).roundToInt()
            }
        }
        layoutParams = LinearLayout.LayoutParams(width, height).also {
            // Horizontal centring matters when a fixed width is narrower than the parent.
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.setMargins(defaultSidesMargin, 0, defaultSidesMargin, 0)
        }

        /**
         * Image content description.
         */
        if (!ApiInstance.isAutomatedTesting) {
            // In automated-testing mode this block is skipped, and accessibility keeps the view's
            // defaults.
            if (tdField.accessibilityLabel != null) {
                contentDescription = tdField.accessibilityLabel
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            } else {
                // Without a label, screen readers skip the image as decoration.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        /**
         * Image coloring (tinting)
         */
        if (!tdField.color.isNullOrEmpty()) {
            // Tints every non-transparent pixel with the field's colour.
            setColorFilter(ColorUtils.colorForColorString(context, tdField.color))
        }
    }

    companion object {
        const val TYPE = "image"

        fun create(
            context: Context,
            root: ViewGroup,
            field: Field,
            position: Int,
            controller: BaseViewController
        ): Boolean {
            // Always reports success, even if no image resource was found.
            val image = TDImage(context, field, controller)
            UIFactory.Helpers.apply {
                addToRootView(image, root, position)
                applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    override fun onDraw(canvas: Canvas) {
        /**
         * Check if should flip the image
         */
        if (tdField.params?.contains("TDFieldOptionImageFlipHorizontally") == true) {
            // A scale of -1 on x about the view's centre mirrors the image horizontally in place.
            canvas.scale(
                /*sx =*/
                -1.0f,
                /*sy =*/
                1.0f,
                /*px =*/
                width / 2f,
                /*py =*/
                height / 2f
            )
        }
        super.onDraw(canvas)
    }

    private fun loadUrlImage(imageUrl: String) {
        ImageLoader.loadImage(
            controller.mainAct,
            imageUrl,
            this,
            null,
            false
        )
    }

    override fun getField(): Field = tdField

    override fun applyProperty(property: FieldProperty): Boolean {
        var handled = true
        // IMAGE ignores setImage's result, and a blank TINT_COLOR leaves the tint unchanged; both
        // still report the property as handled.
        when (property.type) {
            FieldProperty.Type.IMAGE -> {
                setImage(property.value)
            }
            FieldProperty.Type.TINT_COLOR -> {
                property.value?.takeIf { it.isNotBlank() }?.let { colorStr ->
                    setColorFilter(ColorUtils.colorForColorString(context, colorStr))
                }
            }
            else -> {
                handled = false
            }
        }
        return handled
    }

    override fun onConfigurationChanged() {

    }

    /**
     * Image fields hold no value, so there is nothing to read or write.
     */
    override fun getFieldValue(): Void? = null

    override fun setFieldValue(value: Any?) {}

    override fun conditionalFieldAction() {}

    /**
     * Adds no extra space below the image.
     */
    override fun getBottomMargin(): Int {
        return 0
    }
}
