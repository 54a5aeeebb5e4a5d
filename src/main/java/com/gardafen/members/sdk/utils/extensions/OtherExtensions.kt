/*
 * Extension helpers used by the form and message views. They cover status checks, attachment
 * icons, margins and byte-size text for Android views and fields, plus phone-number length checks
 * with libphonenumber. Each helper stands alone with no shared state, so they can be called in any
 * order.
 */
package com.gardafen.members.sdk.utils.extensions

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.ResponseFile
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.ui.NumberUtils
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber
import org.json.JSONArray

fun FormContainer.Status.isDisabled(): Boolean = this == FormContainer.Status.DISABLED
/**
 * Input is blocked in both DISABLED and VIEW_ONLY states; every other status allows typing.
 */
fun FormContainer.Status.isInputEnabled(): Boolean = !(isDisabled() || isLocked())
fun FormContainer.Status.isLocked(): Boolean = this == FormContainer.Status.VIEW_ONLY
fun FormContainer.Status.isDefault(): Boolean = this == FormContainer.Status.DEFAULT
fun FormContainer.Status.isFocused(): Boolean = this == FormContainer.Status.FOCUSED
fun FormContainer.Status.isError(): Boolean = this == FormContainer.Status.ERROR
fun FormContainer.Status.isWarning(): Boolean = this == FormContainer.Status.WARNING

@SuppressLint("DefaultLocale")
fun ImageView.setFilePreview(data: AttachmentData?) {

    // The extension is lowercased before matching. Null data, a null extension or any unlisted
    // type falls through to the warning icon.
    val attachmentExtension = data?.attachmentExtension?.lowercase()

    val drawableId = when (attachmentExtension) {
        ResponseFile.Extensions.DOC.ext -> {
            R.drawable.ic_doc_ext
        }
        ResponseFile.Extensions.DOCX.ext -> {
            R.drawable.ic_docx_ext
        }
        ResponseFile.Extensions.XLS.ext -> {
            R.drawable.ic_xls_ext
        }
        ResponseFile.Extensions.XLSX.ext -> {
            R.drawable.ic_xlsx_ext
        }
        ResponseFile.Extensions.PDF.ext -> {
            R.drawable.ic_pdf_ext
        }
        ResponseFile.Extensions.GIF.ext -> {
            R.drawable.ic_gif_ext
        }
        else -> {
            R.drawable.ic_icon_warning
        }
    }

    setImageResource(drawableId)
}

fun ImageView.setImageResourceWithSideMargins(@DrawableRes icon: Int, leftMargin: Int, rightMargin: Int) {
    visibility = View.VISIBLE
    setImageResource(icon)
    // The cast requires the view to sit in a LinearLayout. Assigning layoutParams back makes the
    // view lay itself out again with the new margins.
    val params = (layoutParams as LinearLayout.LayoutParams)

    params.leftMargin = leftMargin
    // When Misc.isSdk() is true, the given right margin is ignored and 8dp is used.
    params.rightMargin = if (Misc.isSdk()) NumberUtils.dpToPx(8) else rightMargin
    layoutParams = params
}

fun Int.toFileSize(): String {

    // Integer division drops the remainder. For example, 5242880 bytes gives 5120 KB, then 5120 /
    // 1024 = 5, which prints "5.0 MB". Under 1024 bytes, kilobytes is 0 and the else branch prints
    // the raw byte count.
    val kilobytes = this / 1024

    return when {
        kilobytes in 1..1023 -> "$kilobytes KB"
        kilobytes in 1024..1048576 -> "${(kilobytes / 1024).toFloat()} MB"
        kilobytes in 1048577..Int.MAX_VALUE -> "${(kilobytes / 1024 / 1024).toFloat()} GB"
        else -> "$this byte"
    }
}

fun IntRange.contains(subRange: IntRange): Boolean {
    // Both ranges must have equal steps. For example, 1..10 contains 3..5, but 1..10 step 2 does
    // not, even though the bounds fit.
    return first <= subRange.first && last >= subRange.last && step == subRange.step
}

@ColorInt
fun Int.colorOrNull(): Int? = takeUnless { it == ColorManager.DEFAULT_ERROR_COLOR_VALUE }

/**
 * Attachments value can be received in two forms:
 * 1) Field data - array of attachments
 * 2) Field data - single attachment object
 */
fun Field.getAttachments(): JSONArray? {

    // The array form is used first. A lone object is wrapped in a new one-element array, and null
    // comes back if neither key exists or fieldData is null.
    val data = fieldData?.optJSONArray("attachments")

    data?.let {
        return it
    }

    val singleAttachment = fieldData?.optJSONObject("attachment")
    singleAttachment?.let {
        val attachments = JSONArray()
        attachments.put(singleAttachment)
        return attachments
    }

    return null
}

val Phonenumber.PhoneNumber.numberLength: Int
    get() = ("" + countryCode + nationalNumber).length

fun PhoneNumberUtil.isPhoneNumberValid(inputNumberLength: Int, countryISO: String): Boolean {
    val validNumberLength = obtainMaxPhoneNumberLength(countryISO)
    // Valid only when the length exactly equals that of the region's example number. An unknown
    // region gives a null length, so the result is false.
    if (validNumberLength != null && inputNumberLength == validNumberLength)
        return true
    return false
}

fun PhoneNumberUtil.obtainMaxPhoneNumberLength(countryISO: String): Int? {
    return getExampleNumber(countryISO)?.numberLength
}
