/*
 * Shows a form field where the user attaches photos in a grid of rows, three pickers per row, up
 * to a limit read from the screen's hidden fields. Clicking a picker leads to one of two paths. A
 * filled picker opens an edit/remove dialog for its index. An empty one hands upload options to
 * PhotoHandler, whose callback opens a photo modal screen. The modal reports back through
 * photoModalDidFinishWithImage, which replaces or appends the entry in photosArray and calls
 * updatePhotos. photosArray is the shared state: its index i always maps to pickersArray[i], and
 * it drives previews, row visibility, validation and the value returned by getFieldValue.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.transition.TransitionManager
import android.util.Base64
import android.util.Base64OutputStream
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.PhotoModalViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.dialogByName
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.addToActionData
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.ImageUploader
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.setCompoundDrawablesColorFilter
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.ui.NumberUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.ceil

import org.json.JSONObject

/**
 * Validation defaults are delegated to a DefaultFieldValidationHandler built from the same field,
 * while error status, error message, validity and the field error message are overridden below.
 */
class FormPhotoPicker(
    private val mainAct: MainActivity,
    private val controller: BaseViewController,
    private val field: Field,
) : LinearLayout(mainAct),
    FieldValueHandler,
    PhotoModalViewControllerAction,
    IFieldValidationHandler by DefaultFieldValidationHandler(field) {

    /**
     * Set once in init and never changed afterwards, so the number of pickers built there is fixed
     * for the life of the view.
     */
    private var photoLimit: Int
    /**
     * Photos in display order; index i is previewed in pickersArray[i], and removePhoto and
     * editPhoto take indexes into this list.
     */
    val photosArray = ArrayList<Photo>()
    /**
     * One horizontal row per group of three pickers, in creation order, so rows[i] holds pickers
     * 3i to 3i+2.
     */
    private val layoutRowsArray = ArrayList<LinearLayout>()
    private val layoutsContainer: LinearLayout
    /**
     * Pickers in row-major creation order, so a picker's position here equals row * 3 + column.
     */
    private val pickersArray = ArrayList<PhotoPickerImageView>()
    private var titleLabel: FormTextLabelTextView? = null
    private val photoMinLimit: Int
    /**
     * When PhotoHandler produces a photo, the callback opens the modal edit screen for it.
     */
    private val photoHandler = PhotoHandler(mainAct) { photo -> presentPhotoEditScreen(photo) }

    /**
     * Reads "modal_screen" from the screen data. A JSONObject is decoded through the deserializer
     * registered for String, and a plain String is used as is. If the key is missing or cannot be
     * resolved, the name falls back to "ConsultationPhotoModal".
     */
    private fun getPhotoModalScreenName(): String {
        val modalScreenName = field.screen?.let { Misc.screenDataObject(it, "modal_screen") }
        return when (modalScreenName) {
                is JSONObject -> {
                    // Resolve the deserializer registered for String and read the screen name from the JSON
                    val container = JsonDeserializableContainer
                    // runCatching turns a missing or wrongly typed deserializer into a logged
                    // failure and a null, so the lookup falls through to the default name instead
                    // of throwing.
                    runCatching {
                        val deserializable = container.jsonDeserializableMap[String::class]
                            ?: throw IllegalStateException(
                                "No [${JsonDeserializable::class.simpleName}] found for class ${String::class}. " +
                                    "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                            )
                        deserializable as? JsonDeserializable<String>
                            ?: throw IllegalStateException(
                                "Deserializable [${deserializable::class}] can not be cast to [${String::class}]"
                            )
                    }.onFailure { Logger.TDLogE(container, it.message) }
                        .getOrNull()
                        ?.fromJsonOrNull(modalScreenName)
                        ?: modalScreenName as? String
                }
                is String -> modalScreenName
                else -> null
            }
            ?: "ConsultationPhotoModal"
    }

    /**
     * Looks up the screen's "edit_photo" dialog and writes the photo index into the action data of
     * its "remove" and "edit" fields, so the handlers can later call removePhoto or editPhoto with
     * that index. Nothing is shown when the screen or dialog is missing.
     */
    private fun showEditPhotoOptions(photoIndex: Int) {
        val screen = field.screen ?: return

        dialogByName(screen, "edit_photo")?.let { editPhotoDialog ->
            val fields = editPhotoDialog.fields
            Field.getFieldByName(fields, "remove")?.let {
                it.addToActionData("index", photoIndex)
            }
            Field.getFieldByName(fields, "edit")?.let {
                // With TDFieldOptionDisableEdit, the "edit" entry is taken out of the dialog's
                // field list, so only removal is offered.
                if (field.params?.contains("TDFieldOptionDisableEdit") == true) {
                    fields.remove(it)
                } else {
                    it.addToActionData("index", photoIndex)
                }
            }

            mainAct.showDialog(controller, editPhotoDialog)
        }
    }

    /**
     * Returns silently when no screen matches the modal name. Otherwise it attaches the photo and
     * this view to the screen data, so the modal can report back through
     * photoModalDidFinishWithImage.
     */
    private fun presentPhotoEditScreen(photo: Photo) {
        val screen = ApiInstance.data.getScreenByName(getPhotoModalScreenName()) ?: return

        screen.data["photo_data"] = photo
        screen.data["photo_modal_action_data"] = this

        // The modal's options mirror the field params: with TDFieldOptionSendBase64 the image is
        // not uploaded and is later encoded to base64 here instead.
        val modalController = PhotoModalViewController().apply {
            screenData = screen
            photoUuid = photo.uuid
            dontUpload = field.params.contains("TDFieldOptionSendBase64")
            shouldShowFilePicker = field.params?.contains("TDFieldOptionShowFilePicker") == true
            shouldSuppressPhotoOption = field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
            field.screen.barColor?.let { screenData.barColor = it }
        }

        // If another view controller is already presented with its own navigation controller, the
        // modal is shown on that stack so it appears above it; otherwise it goes on the main
        // navigation controller.
        with(mainAct.navigationController) {
            when (val presentedNavigation = presentedViewController?.navigationController) {
                null -> showModalScreen(modalController,null)
                else -> presentedNavigation.showModalScreen(modalController, null)
            }
        }
    }

    /**
     * Finds the clicked cell as row * 3 + child position, matching either the picker itself or a
     * child group that contains it. For example, the first child of the second row gives 1 * 3 + 0
     * = 3. If nothing matches, cell stays -1.
     */
    private val clickListener = OnClickListener { view ->
        var cell = -1
        for ((index, layout) in layoutRowsArray.withIndex()) {
            val childrenCount = layout.childCount

            for (childIndex in 0 until childrenCount) {
                val child = layout.getChildAt(childIndex)
                if (child == view || child is ViewGroup && child.indexOfChild(view) != -1) {
                    cell = index * 3 + childIndex
                    break
                }
            }
        }
        mainAct.hideError()
        with(view as PhotoPickerImageView) {
            // A picker that already shows a preview opens the edit/remove dialog for its cell; an
            // empty one passes the file-picker and photo-option params to PhotoHandler.
            if (isPreviewImageSet()) {
                showEditPhotoOptions(cell)
            } else {
                val showFilePicker = field.params?.contains("TDFieldOptionShowFilePicker") == true
                val suppressPhotoOptions = field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
                photoHandler.updateUploadOptions(showFilePicker, suppressPhotoOptions)
            }
        }
    }

    private var isErrorStatus = false
    private val errorView: TextView

    /**
     * Order matters here: the limits are read first, because the title text, the row count and the
     * picker count all depend on them.
     */
    init {
        // Registers this view on the field so that code holding the field can reach the picker.
        field.view = this

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        // Check if there are any limits set in screen's hidden fields
        val hiddenFields = field.screen.hiddenFields
        // The hidden "photo_upload_limit" is honoured only when the field has
        // TDFieldOptionAllowMoreImages. For example, "5" with the option gives 5; without the
        // option, or with non-numeric text, the limit is 3.
        photoLimit = Field.getFieldByName(hiddenFields, "photo_upload_limit")
            ?.takeIf { field.params?.contains("TDFieldOptionAllowMoreImages") == true }
            ?.text
            ?.toIntOrNull() ?: DEFAULT_PHOTO_LIMIT
        photoMinLimit = Misc.parseInt(Field.getFieldByName(hiddenFields, "photo_minimum_limit")?.text)

        // Uses the field title when it is not blank; otherwise a localized "Share up to %s photos"
        // text with the limit filled in, or an empty string.
        val title: CharSequence = field.title
            .takeUnless { it.isNullOrBlank() }
            ?: StringUtils.localized("Share up to %s photos with the doctor", photoLimit) ?: ""

        // show title label
        if (title.isNotEmpty() && field.title == title || photoLimit == DEFAULT_PHOTO_LIMIT) {
            titleLabel = FormTextLabelTextView(mainAct).apply {
                this.text = title
                this.setTypography(Typography.Input.STRONG)
                this.setTextColor(0xFF565757.toInt())
            }.also { this.addView(it) }
        }

        // Find out how many rows we need to allocate
        // and set up basic structure of the view to toggle visibility later on

        // Using packages with 3 photos in each
        val rowCount = ceil(photoLimit / 3.0).toInt()

        // Create view for packages
        layoutsContainer = LinearLayout(mainAct).apply {
            this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            this.orientation = VERTICAL
            this.weightSum = rowCount.toFloat()
            this@FormPhotoPicker.addView(this)
        }

        // Counts the pickers still to be created, so the last row stops short when the limit is
        // not a multiple of 3.
        var index = photoLimit

        // Containers for photo pickers
        for (row in 0 until rowCount) {
            val layout = LinearLayout(mainAct)
            layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = NumberUtils.dpToPx(10)
            }
            layout.weightSum = 3f
            layoutRowsArray.add(layout)
            layoutsContainer.addView(layout)

            // photosArray is always empty at construction, so every row after the first starts
            // GONE; updatePhotos reveals rows as photos are added.
            if (row > 0 && photosArray.size < 3) {
                layout.visibility = GONE
            }

            val textColor = ColorUtils.colorForColorString(
                    mainAct,
                    field.color.takeUnless { it.isNullOrBlank() } ?: field.screen.barColor
                )

            // To hide photo pickers leftovers if photoLimit is not 3 * row
            while (layout.childCount < 3 && index > 0) {
                // The picker receives a 1-based number, while the automated-testing tag stores the
                // 0-based position.
                val pickerIndex = row * 3 + layout.childCount
                val photoPickerImageView =
                    addPhotoPickerViewToLayout(layout, textColor, pickerIndex + 1)
                pickersArray.add(photoPickerImageView)
                if (ApiInstance.isAutomatedTesting) {
                    photoPickerImageView.setTag(R.integer.photo_picker_index, pickerIndex)
                }

                --index
            }
        }

        // Added last, so the error text sits below all the picker rows.
        errorView = createErrorView().also {
            addView(it)
        }
    }

    /**
     * The error view starts GONE and becomes visible only through setErrorStatus, and only while
     * it holds non-empty text.
     */
    private fun createErrorView(): TextView {
        return AppCompatTextView(context).apply {
            id = generateViewId()
            visibility = GONE

            compoundDrawablePadding = NumberUtils.dpToPx(8)

            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = NumberUtils.dpToPx(4)
                topMargin = NumberUtils.dpToPx(8)
            }

            setTextColor(Color.BLACK)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_active, 0, 0, 0)
            setCompoundDrawablesColorFilter(0xFFC9311A.toInt())
        }
    }

    override fun isErrorStatus() = isErrorStatus

    /**
     * Animates the change through a delayed transition on the scene root, recolours the title, and
     * shows the error text only when it is non-empty.
     */
    override fun setErrorStatus(value: Boolean) {
        isErrorStatus = value
        beginDelayedTransitionForParent()

        titleLabel?.setTextColor(if (value) 0xFFC9311A.toInt() else 0xFF565757.toInt())

        errorView.visibility = if (value && errorView.text?.isNotEmpty() == true) VISIBLE else GONE

        // Only empty pickers are marked: index > size - 1 means index >= size. With one photo and
        // three pickers, pickers 1 and 2 get the status.
        pickersArray
            .filterIndexed { index, _ -> index > photosArray.size - 1 }
            .forEach { it.setErrorStatus(value) }
    }

    /**
     * Any earlier version of the photo is removed first: by base64 hash in no-upload mode,
     * otherwise by matching uuid or the old uuid. The photo is then appended, so an edited photo
     * moves to the end of the grid.
     */
    override fun photoModalDidFinishWithImage(photo: Photo, dontUpload: Boolean, oldPhotoUUID: String?) {
        if (dontUpload)
            // Encoded before the loop below, which matches photos by their base64hashCode.
            getBase64string(photo)

        // Removing through the iterator lets entries be dropped during the loop without a
        // concurrent-modification failure.
        photosArray.iterator().run {
            while (hasNext()) {
                val next = next()
                if (dontUpload) {
                    if (next.base64hashCode == photo.base64hashCode) remove()
                } else {
                    if (next.uuid == photo.uuid || oldPhotoUUID?.equals(next.uuid) == true ) remove()
                }
            }
        }
        photosArray.add(photo)
        updatePhotos()
    }

    override fun setErrorMessage(errorMessage: String?) {
        errorView.text = errorMessage
    }

    /**
     * A minimum limit of 0 makes the field valid even with no photos.
     */
    override fun isValid() = photosArray.size >= photoMinLimit

    /**
     * A non-empty hidden "photo_minimum_error" text takes priority over the generated message.
     */
    override fun getFieldErrorMessage() =
        Field.getFieldByName(field.screen.hiddenFields, "photo_minimum_error")
            ?.takeUnless { it.text.isNullOrEmpty() }
            ?.text
            ?: getErrorMessageByMinLimit()

    /**
     * The missing-count messages apply only when the minimum is exactly 3. With one photo, 2 are
     * missing, giving "Second and third images are required"; with none, 3 are missing, giving the
     * generic message.
     */
    private fun getErrorMessageByMinLimit(): String? {
        return when (photoMinLimit == DEFAULT_PHOTO_LIMIT) {
            true -> get3PhotoMinLimitErrorMessage(photoMinLimit - photosArray.size)
            else -> StringUtils.localized(
                "Provide at least %s images.", photoMinLimit
            )
        }
    }

    private fun get3PhotoMinLimitErrorMessage(missedPhotoCount: Int): String? {
        return when (missedPhotoCount) {
            1 -> StringUtils.localized("Third image is required")
            2 -> StringUtils.localized("Second and third images are required")
            else -> StringUtils.localized("Image upload is required")
        }
    }

    /**
     * The flag passed is false only for the third picker in a row, because childCount is 2 just
     * before it is added.
     */
    private fun addPhotoPickerViewToLayout(layoutContainer: LinearLayout, color: Int, index: Int) =
        PhotoPickerImageView(
            mainAct,
            layoutContainer.childCount != 2,
            index,
            photoMinLimit
        ).apply {
            setOnClickListener(clickListener)
            layoutContainer.addView(this)
        }

    /**
     * Does nothing when no scene root is found, so the change applies without animation.
     */
    private fun beginDelayedTransitionForParent() {
        sceneRootForTransition?.let { sceneRoot ->
            TransitionManager.beginDelayedTransition(sceneRoot)
        }
    }

    /**
     * The lazy value resolves on first use: the screen items container ancestor, else the direct
     * parent. It is cached afterwards, including a null result.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        findParentViewGroupWithId(R.id.gardafen_screen_items_container) ?: parent as? ViewGroup
    }

    /**
     * Runs in two passes. The first sets a preview on every picker whose index has a photo and
     * resets the rest. The second shows the rows and pickers needed for the photos plus one empty
     * slot, and hides every row after them.
     */
    private fun updatePhotos() {
        var width = 0

        pickersArray.forEach {
            if (pickersArray.indexOf(it) < photosArray.size) {
                val photo = photosArray[pickersArray.indexOf(it)]

                // Carries the last non-zero picker width forward, so pickers not yet measured
                // reuse an earlier width; the width stays 0 until a measured picker is seen.
                if (it.width != 0) {
                    width = it.width
                }

                PhotoHandler.setPreviewImage(context, width, it, photo.uri, photo.pathTo)
            } else {
                it.resetPreviewPhoto()
            }
        }

        var index = 0
        // Adds one so the next empty picker stays visible for adding. For example, 4 photos give
        // 5: row 0 is fully visible; then 2 remain, so row 1 shows children 0 and 1 and hides
        // child 2.
        var photoToHandle = photosArray.size + 1

        while (photoToHandle > 0 && index < layoutRowsArray.size) {

            layoutRowsArray[index].visibility = VISIBLE
            // Only the final, partly used row sets its leading children visible, using
            // photoToHandle % 3.
            if (photoToHandle < 4) {
                for (i in 0 until photoToHandle % 3) {
                    layoutRowsArray[index].getChildAt(i).visibility = VISIBLE
                }
            }

            // INVISIBLE rather than GONE keeps the hidden pickers' space, so visible pickers keep
            // their column width; the first row is left unadjusted.
            if (index > 0 && layoutRowsArray[index].childCount == 3) {
                when (photoToHandle) {
                    1 -> {
                        layoutRowsArray[index].getChildAt(2).visibility = INVISIBLE
                        layoutRowsArray[index].getChildAt(1).visibility = INVISIBLE
                    }

                    2 -> {
                        layoutRowsArray[index].getChildAt(2).visibility = INVISIBLE
                    }

                    3 -> {
                        layoutRowsArray[index].getChildAt(2).visibility = VISIBLE
                    }
                }
            }

            photoToHandle -= 3
            index++
        }

        // Only clears the error once the minimum is met; raising the error is left to validation.
        if (photosArray.size >= photoMinLimit) {
            setErrorStatus(false)
        }

        // Continues from where the visibility loop stopped and hides every remaining row.
        while (index < layoutRowsArray.size) {
            layoutRowsArray[index].visibility = GONE
            index++
        }
    }

    /**
     * Writes a bundled drawable to a PNG in the testing directory and opens the modal with it, as
     * if the user had picked it. On an IOException no modal is shown.
     */
    @SuppressLint("WrongThread")
    private fun setTestingImage() {
        val bitmap = BitmapFactory.decodeResource(mainAct.resources, R.drawable.plain_gardafen_logo)

        try {
            val path = getTestingDir()
            val file = File(path, "testingimage.png")

            val outputStream = FileOutputStream(file)

            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream)

            outputStream.flush()
            outputStream.close()

            presentPhotoEditScreen(Photo(file.absolutePath, "", null))
        } catch (e: IOException) {
            // do nothing
        }
    }

    /**
     * The index comes from the dialog's action data; an out-of-range index throws. Later photos
     * shift down one picker.
     */
    fun removePhoto(index: Int) {
        photosArray.removeAt(index)
        updatePhotos()
    }

    fun editPhoto(index: Int) {
        presentPhotoEditScreen(photosArray[index])
    }

    /**
     * Streams the compressed photo in 10 KB chunks through a Base64OutputStream into memory.
     * close() must come before toString so that the final encoded bytes are written. On failure
     * the error is logged and base64 and its hash stay as they were.
     */
    private fun getBase64string(photo: Photo) {
        try {
            val inputStream = ImageUploader.getCompressedInputStreamFromPhoto(mainAct, photo)

            var count: Int
            val buffer = ByteArray(10 * 1024)
            //ByteArrayOutputStream will store the encoded image
            val bos = ByteArrayOutputStream()
            // Base64.DEFAULT inserts line breaks into the output, and the stored hash covers that
            // exact text.
            val output = Base64OutputStream(bos, Base64.DEFAULT)
            while (inputStream.read(buffer).also { count = it } != -1) {
                output.write(buffer, 0, count)
            }
            output.close()

            photo.base64 = bos.toString()
            photo.base64hashCode = bos.toString().hashCode()

        } catch (e: Exception) {
            Logger.TDLogE(this, "error encoding base64")
        }
    }

    /**
     * The plain interface call never includes local image paths.
     */
    override fun getFieldValue(): Any {
        return getFieldValue(false)
    }

    /**
     * Returns {field.name: [ {uuid, description, uri?, image?, image_base64?} ]}, with a missing
     * uuid or title sent as an empty string.
     */
    fun getFieldValue(includeImages: Boolean): HashMap<String, Any?> {

        val imagesArrayList = ArrayList<HashMap<String, Any?>>()

        photosArray.forEach {
            imagesArrayList.add(HashMap<String, Any?>().apply {
                put("uuid", it.uuid ?: "")
                put("description", it.title ?: "")
                it.uri?.let { uri ->
                    put("uri", uri)
                }
                if (includeImages) {
                    put("image", it.pathTo)
                }
                // image_base64 is sent only with TDFieldOptionSendBase64 and only for photos that
                // were already encoded.
                if (field.params.contains("TDFieldOptionSendBase64")) {
                    it.base64?.let { base64 ->
                        put("image_base64", base64)
                    }
                }
            })
        }

        return HashMap<String, Any?>().apply {
            put(field.name, imagesArrayList)
        }
    }

    /**
     * Reads only a HashMap with an "attached_images" list of maps; any other shape is ignored.
     * Entries are appended to the existing photos, not replacing them.
     */
    override fun setFieldValue(value: Any) {
        if (value !is HashMap<*, *>) return

        val valuesArray = value["attached_images"] as? ArrayList<*> ?: return

        (valuesArray as ArrayList<HashMap<String, Any?>>).forEach { imageData ->
            photosArray.add(Photo(imageData["image"] as String?, imageData["description"] as String?, imageData["uuid"] as String?).apply {
                (imageData["uri"] as? Uri)?.let { uri -> this.uri = uri }
            })
        }

        //on first land layoutsContainer.getWidth() will be 0, so call updatePhotos on layout change
        layoutsContainer.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // updatePhotos needs a measured width to size previews; the listener removes
                // itself after the first non-zero width, so the refresh runs once.
                if (layoutsContainer.width != 0) {
                    updatePhotos()
                    layoutsContainer.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    override fun getBottomMargin() =
            resources.getDimensionPixelSize(R.dimen.gardafen_form_photo_picker_bottom_margin)

    override fun getField(): Field {
        return field
    }

    override fun conditionalFieldAction() {
    }

    /**
     * Reapplies the title typography after a configuration change.
     */
    override fun onConfigurationChanged() {
        titleLabel?.setTypography(Typography.Input.STRONG)
    }

    companion object {
        const val TYPE = "photoPicker"
        /**
         * Serves as the default upload limit and as the minimum limit that selects the
         * missing-count error messages.
         */
        const val DEFAULT_PHOTO_LIMIT = 3

        /**
         * Builds the picker and adds it to layoutForField at the given index through UIFactory.
         * layoutForField must not be null, because !! throws. Returns whether the picker was
         * added.
         */
        fun create(
            context: MainActivity,
            layoutForField: ViewGroup?,
            field: Field,
            index: Int,
            controller: BaseViewController
        ): Boolean {
            val photoPicker = FormPhotoPicker(context, controller,field)

            val isAdded = UIFactory.addFieldWithParams(
                context,
                layoutForField!!,
                index,
                photoPicker,
                field
            )
            UIFactory.applyFieldLayoutParams(context, field)

            return isAdded
        }

        /**
         * Returns a folder under the public Documents directory named from displayBrand plus "
         * Documents", or null when storage is not mounted. It also returns null when the folder
         * can neither be created nor already exists, since mkdirs returns false for an existing
         * folder.
         */
        fun getTestingDir(): File? {
            val file = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS
                ), ApiInstance.activityHelper.displayBrand + " Documents"
            )

            val state: String = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED != state) {
                return null
            }
            if (!file.mkdirs() && !file.exists()) {
                return null
            }
            return file
        }
    }
}
