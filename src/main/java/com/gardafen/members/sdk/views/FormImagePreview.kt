package com.gardafen.members.sdk.views

import android.content.Context
import android.net.Uri
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.PhotoHandler

import java.io.File

import kotlin.math.roundToInt

/**
 * The preview of a picked photo in the photo modal (field type "imagePreview"): the image turned
 * upright and fitted to the width, at most [MAX_HEIGHT_DP] high, or the icon of a file kind.
 */
class FormImagePreview(context: Context, val field: Field) : AppCompatImageView(context) {

    init {
        field.view = this
        adjustViewBounds = true
        scaleType = ScaleType.FIT_CENTER
        maxHeight = (MAX_HEIGHT_DP * resources.displayMetrics.density).roundToInt()
        contentDescription = field.accessibilityLabel?.takeIf { it.isNotEmpty() } ?: field.title
    }

    /**
     * Shows the photo from its uri, or from its file when it has no uri; with neither, the
     * preview is cleared.
     */
    fun setPhoto(photo: Photo) {
        val uri = photo.uri
            ?: photo.pathTo?.takeIf { it.isNotEmpty() }?.let { Uri.fromFile(File(it)) }
        if (uri == null) {
            setImageDrawable(null)
            return
        }
        val previewWidth = width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        PhotoHandler.setPreviewImage(context, previewWidth, this, uri, photo.pathTo)
    }

    companion object {
        const val TYPE = "imagePreview"
        const val MAX_HEIGHT_DP = 320

        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val preview = FormImagePreview(context, field)
            val isAdded = UIFactory.addFieldWithParams(context, root, position, preview, field)
            UIFactory.applyFieldLayoutParams(context, field)
            return isAdded
        }
    }
}
