/*
 * Shows a modal for one photo or attachment taken from the screen data under "photo_data", where
 * the user can name it, set its type, replace it and submit it. Setup binds fields by name, turns
 * the preview into a file-type icon for non-image extensions, then, after the base setup, reads
 * the views and shows the photo; the PhotoHandler callback sends replacement photos back through
 * setImage. Submitting either runs a FileUploadTask or hands the photo straight to the
 * PhotoModalViewControllerAction kept in the screen data and closes the modal. A file failing
 * isValidFile closes the modal and shows an error.
 */
package com.gardafen.members.sdk.controllers

import android.os.Build
import android.view.inputmethod.EditorInfo

import com.gardafen.members.sdk.api.ResponseFile
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FileUploadTask
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormImagePreview
import com.gardafen.members.sdk.views.FormPhotoPicker
import com.gardafen.members.sdk.views.FormTextFieldContainer

class PhotoModalViewController : BaseViewController() {
    private var imagePreview: FormImagePreview? = null
    private var imagePreviewField: Field? = null
    private var nameField: Field? = null
    private var typeField: Field? = null
    lateinit var photo: Photo
    @JvmField
    var callingController: BaseViewController? = null
    /**
     * Passed on to photoModalDidFinishWithImage and, with photoUuid, decides whether
     * addPhotoToConsult uploads.
     */
    var dontUpload: Boolean = false
    @JvmField
    var submitButton: CallToActionButton? = null
    /**
     * Set when an existing photo is edited: the button reads "Save changes" and addPhotoToConsult
     * compares it with photo.uuid.
     */
    var photoUuid: String? = null
    var shouldShowFilePicker: Boolean = false
    var shouldSuppressPhotoOption: Boolean = false

    override fun setupScreenWithData(screen: Screen) {
        photo = screen.data["photo_data"] as Photo
        nameField = Field.getFieldByName(screen.fields, "photoName")
        typeField = Field.getFieldByName(screen.fields, "ref_attachment_type_cd")
        imagePreviewField = Field.getFieldByName(screen.fields, "photoPreview")
        nameField?.text = photo.title
        nameField?.color = screen.barColor

        val photoExtension = photo.getFileExtension(mainAct)
        imagePreviewField?.let { photoPreviewField ->
            photoPreviewField.accessibilityLabel = photo.getFileNameWithoutExtension() ?:
                StringUtils.localizedOrEmpty("Preview")

            if (isNonPhoto(photoExtension)) {
                photoPreviewField.type = "webImage"
                photoPreviewField.params.add("TDFieldOptionTextAlignCenter")
                // Builds the icon path from the extension's ext value, e.g. an ext of x gives
                // /api/v2/images/x_icon.png.
                photoPreviewField.image = "/api/v2/images/" + photoExtension.ext + "_icon.png"
                photoPreviewField.text = "{400,400}"
            }
        }

        // The preview field is changed before the base setup runs, and the field views are read
        // only after it.
        super.setupScreenWithData(screen)

        imagePreview = imagePreviewField?.view as? FormImagePreview

        submitButton = Field.getFieldByName(screen.fields, "addToConsultButton").view as? CallToActionButton
        if (photoUuid != null) {
            submitButton?.text = StringUtils.localizedOrEmpty("Save changes")
        }

        setImage(photo)

        // A replacement photo runs setImage again and is validated; a null result keeps the
        // current photo.
        photoHandler = PhotoHandler(mainAct) { photo ->
            if (photo != null) {
                setImage(photo)
            }
        }
    }

    /**
     * Stores the photo and shows it only for PNG, GIF, JPG or JPEG, so other files keep their
     * icon; an invalid file closes the modal and shows an error 300 ms later.
     */
    private fun setImage(photo: Photo) {
        this.photo = photo
        val photoExtension = photo.getFileExtension(mainAct)

        imagePreview?.let { preview ->
            preview.takeIf { !isNonPhoto(photoExtension) }?.setPhoto(photo)
        }

        if (!isValidFile(photo)) {
            activity.handler.postDelayed(object : Runnable {
                override fun run() {
                    activity.navigationController.hideModalScreen()
                    activity.showError(StringUtils.localizedOrEmpty("Download Error"))
                }
            }, 300)
        }
    }

    /**
     * True for every extension other than the four image types.
     */
    private fun isNonPhoto(extension: ResponseFile.Extensions): Boolean {
        return extension != ResponseFile.Extensions.PNG &&
            extension != ResponseFile.Extensions.GIF &&
            extension != ResponseFile.Extensions.JPG &&
            extension != ResponseFile.Extensions.JPEG
    }

    fun getNameFieldView(): FormTextFieldContainer? {
        return nameField?.view as? FormTextFieldContainer
    }

    private fun getTypeFieldView(): FormTextFieldContainer? {
        return typeField?.view as? FormTextFieldContainer
    }
    
    /**
     * A null photo is invalid; from API 29 (Q) only a uri counts, while below it a non-empty
     * pathTo also does.
     */
    fun isValidFile(photo: Photo?): Boolean {
        if (photo == null) return false

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photo.uri != null
        } else {
            !photo.pathTo.isNullOrEmpty() || photo.uri != null
        }
    }

    override fun handleAction(action: Action?, field: Field?) {
        if (action?.value == "/photo_uploads") {
            addPhotoToConsult()
        } else {
            super.handleAction(action, field)
        }
    }

    override fun invokeSelector(name: String) {
        when (name) {
            "addPhotoToConsult" -> addPhotoToConsult()
            "changePhoto" -> changePhoto()
            else -> super.invokeSelector(name)
        }
    }

    private fun addPhotoToConsult() {
        // The type is read before branching, so both the upload and the hand-back carry it.
        getTypeFieldView()?.let { photo.type = it.getFieldValue() }

        // Uploads a new photo unless dontUpload is set, and an edited one unless photoUuid equals
        // photo.uuid; a photo goes back without upload only to a FormPhotoPicker.
        if ((photoUuid == null && !dontUpload) || photoUuid != photo.uuid ||
            screenData.data["photo_modal_action_data"] !is FormPhotoPicker) {
            // Add the photo to the consult.
            if (screenData.name == "PhotoModal") {
                // Only a screen named "PhotoModal" adds its params to urlRequest before uploading.
                addParamsToUrlRequest(urlRequest)
            }
            FileUploadTask(this).execute()
        } else {
            val action = screenData.data["photo_modal_action_data"] as PhotoModalViewControllerAction
            // photoUuid is copied onto the photo and the name field becomes its title before the
            // action receives it.
            photo.uuid = photoUuid
            getNameFieldView()?.let { photo.title = it.getFieldValue() }
            action.photoModalDidFinishWithImage(photo, dontUpload)
            activity.onBackPressed()
        }
    }

    private fun changePhoto() {
        // The new choice arrives through the PhotoHandler callback set in setupScreenWithData.
        photoHandler.updateUploadOptions(shouldShowFilePicker, shouldSuppressPhotoOption)
    }

    override fun setLastFieldActionGo() {
        // The name field is the last input, so its keyboard action becomes Done.
        getNameFieldView()?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    companion object {
        const val NAME = "PhotoModalViewController"
        /**
         * Localized once, when the companion object loads, and exposed to Java as a static field.
         */
        @JvmField
        val PHOTO_UPLOAD_ERROR = StringUtils.localizedOrEmpty("Upload Error")
    }
}
