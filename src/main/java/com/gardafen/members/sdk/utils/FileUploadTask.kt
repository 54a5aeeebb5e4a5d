package com.gardafen.members.sdk.utils

import android.os.AsyncTask
import android.util.Base64
import android.util.Pair

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.PhotoModalViewController

import org.json.JSONObject

import java.io.IOException

/**
 * Uploads the photo of a photo modal to the backend's `/photo_uploads`: the modal's request values
 * plus the file (base64), its name, extension, type and the description the user gave it. The
 * backend answers `{"uuid", "description"}`.
 *
 * On success the modal's calling controller, or else its action data, gets the answer when it is
 * an [ImageUploader.OnPhotoUploadCompleteListener] (it closes the modal itself). Otherwise the
 * action data, a [PhotoModalViewControllerAction], gets the photo with its new uuid and the modal
 * is closed. A failure shows [PhotoModalViewController.PHOTO_UPLOAD_ERROR] and keeps the modal.
 */
@Suppress("DEPRECATION")
class FileUploadTask(private val controller: PhotoModalViewController) :
    AsyncTask<Void, Void, Pair<Boolean, Any?>>() {

    private val photo = controller.photo
    /** The uuid of the photo this one replaces: the one the modal was opened on. */
    private val oldPhotoUuid = controller.photoUuid
    private val params = HashMap<String, Any?>()

    override fun onPreExecute() {
        controller.getNameFieldView()?.getFieldValue()?.let { photo.title = it }
        params.putAll(controller.urlRequest.params)
        params[DESCRIPTION] = photo.title ?: ""
        params[TYPE] = photo.type
        params[FILENAME] = photo.uploadFilename
        params[EXTENSION] = photo.getFileExtension(controller.mainAct).ext
        controller.submitButton?.startActivityIndicatorView()
    }

    override fun doInBackground(vararg unused: Void?): Pair<Boolean, Any?> {
        val bytes = try {
            ImageUploader.getCompressedInputStreamFromPhoto(controller.mainAct, photo).use { it.readBytes() }
        } catch (e: IOException) {
            Logger.TDLogE(this, "error reading the file to upload: " + e.message)
            return Pair(false, Error(PhotoModalViewController.PHOTO_UPLOAD_ERROR))
        } catch (e: SecurityException) {
            Logger.TDLogE(this, "error reading the file to upload: " + e.message)
            return Pair(false, Error(PhotoModalViewController.PHOTO_UPLOAD_ERROR))
        }
        params[FILE] = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, UPLOAD_PATH, params, false)
    }

    override fun onPostExecute(result: Pair<Boolean, Any?>) {
        controller.submitButton?.stopActivityIndicatorView()

        val answer = result.second as? JSONObject
        val uuid = answer?.optString(UUID).orEmpty()
        if (result.first != true || answer == null || uuid.isEmpty() ||
            GardafenAPI.getResponseErrorString(result) != null) {
            controller.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR)
            return
        }

        photo.uuid = uuid
        photo.title = answer.optString(DESCRIPTION, photo.title ?: "")

        val actionData = controller.screenData.data["photo_modal_action_data"]
        val listener = controller.callingController as? ImageUploader.OnPhotoUploadCompleteListener
            ?: actionData as? ImageUploader.OnPhotoUploadCompleteListener
        if (listener != null) {
            listener.onUploadComplete(answer)
            return
        }

        (actionData as? PhotoModalViewControllerAction)
            ?.photoModalDidFinishWithImage(photo, false, oldPhotoUuid)
        (controller.navigationController?.parentNavController ?: controller.activity.navigationController)
            ?.hideModalScreen()
    }

    companion object {
        const val UPLOAD_PATH = "/photo_uploads"
        const val FILE = "file"
        const val FILENAME = "filename"
        const val EXTENSION = "extension"
        const val DESCRIPTION = "description"
        const val TYPE = "type"
        const val UUID = "uuid"
    }
}
