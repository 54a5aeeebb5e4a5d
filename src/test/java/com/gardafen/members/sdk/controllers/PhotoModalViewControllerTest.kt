/*
 * Runs the photo flow of the Photos form through the running app under Robolectric, checking the
 * picker's photos, its slot views, the photo modal and the records BackendStore keeps for uploads
 * and form sends. A pick taps an empty slot, chooses gallery or file in the chooser dialog,
 * answers the started activity with a file uri and waits for the modal. The modal then names the
 * photo, and its button either uploads it or hands an edited photo back. The chooser must have
 * started an activity before its result can be sent, and the form is submitted only after the
 * modal is gone.
 */
package com.gardafen.members.sdk.controllers

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.dialogByName
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.FormPhotoPicker
import com.gardafen.members.sdk.views.PhotoPickerImageView
import com.gardafen.members.sdk.views.WebImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stub.backend.BackendStore
import stub.backend.PhotosCalls
import java.io.File
import java.io.FileOutputStream

/**
 * Photos (J18) from the start of the app: the Photos form of the backend stand-in, its photo
 * picker, the chooser, the gallery / file picker results (Robolectric's activity results), the
 * photo modal and the upload to the stand-in's /photo_uploads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PhotoModalViewControllerTest : AppTestSupport(timeoutMillis = 15_000) {

    @Before
    fun start() {
        // The top controller of the navigation stack must exist before openPhotosForm taps one of
        // its fields.
        startApp()
        waitFor { activity.navigationController.controllers.isNotEmpty() }
    }

    @Test
    fun uploadsRenamedGalleryImageAndPickerShowsIt() {
        val picker = openPhotosForm()
        val uploads = BackendStore.records(PhotosCalls.UPLOADS).size

        // The modal's preview must hold a drawable for the picked image before the photo is named.
        val modal = pick(picker, GALLERY, Uri.fromFile(writeImage("rash.png")))
        assertNotNull((modal.screenData.fields.first { it.name == "photoPreview" }.view as ImageView).drawable)
        val uuid = upload(modal, "Left arm rash")

        // Exactly one new upload record carries the returned uuid, the name as description, type
        // photo and a non-zero file size.
        val records = BackendStore.records(PhotosCalls.UPLOADS)
        assertEquals(uploads + 1, records.size)
        val record = records.last()
        assertEquals(uuid, record.getString("uuid"))
        assertEquals("Left arm rash", record.getString("description"))
        assertEquals("photo", record.getString("type"))
        assertTrue(record.getInt("file_size") > 0)

        // The first upload fills slot 0 only.
        assertEquals(1, picker.photosArray.size)
        assertEquals("Left arm rash", picker.photosArray[0].title)
        val slots = slots(picker)
        assertTrue(slots[0].isPreviewImageSet())
        assertFalse(slots[1].isPreviewImageSet())

        // The form sends the uploaded photo's uuid.
        val forms = BackendStore.records("photo_forms").size
        // The form sends attached_images with the uploaded uuid and name.
        tap(activity.navigationController.controllers.peek(), "photos_submit")
        waitFor { BackendStore.records("photo_forms").size == forms + 1 }
        val sent = BackendStore.records("photo_forms").last().getJSONArray("attached_images").getJSONObject(0)
        assertEquals(uuid, sent.getString("uuid"))
        assertEquals("Left arm rash", sent.getString("description"))
    }

    @Test
    fun editingUploadedPhotoHandsItBackWithoutUpload() {
        val picker = openPhotosForm()
        val uuid = upload(pick(picker, GALLERY, Uri.fromFile(writeImage("mole.png"))), "Mole")
        val uploads = BackendStore.records(PhotosCalls.UPLOADS).size
        val photo = picker.photosArray.single()

        // editPhoto(0) reopens the modal with the stored title. The changed name must end up on
        // the same photo object, with its uuid kept and no new upload record.
        picker.editPhoto(0)
        waitFor { activity.navigationController.presentedViewController is PhotoModalViewController }
        val modal = activity.navigationController.presentedViewController as PhotoModalViewController
        assertEquals("Mole", modal.getNameFieldView()!!.getFieldValue())
        modal.getNameFieldView()!!.editText!!.setText("Mole on the back")
        tap(modal, "addToConsultButton")
        waitFor { activity.navigationController.presentedViewController == null }

        assertEquals(uploads, BackendStore.records(PhotosCalls.UPLOADS).size)
        assertSame(photo, picker.photosArray.single())
        assertEquals(uuid, photo.uuid)
        assertEquals("Mole on the back", photo.title)
        assertTrue(slots(picker)[0].isPreviewImageSet())
    }

    @Test
    fun aBase64PickerSendsPhotosWithTheFormAndKeepsEachImageOnce() {
        val picker = openPhotosForm()
        // The option of a picker whose photos go with the form as base64 instead of uploads.
        val form = activity.navigationController.controllers.peek()
        // Adds the base64 option to the field's params before any pick, so the picks that follow
        // go with the form as base64 and are not uploaded.
        form.screenData.fields.first { it.name == "attached_images" }.params.add("TDFieldOptionSendBase64")
        val uploads = BackendStore.records(PhotosCalls.UPLOADS).size
        val image = Uri.fromFile(writeImage("card.png"))

        // The same image is picked twice under two names; the picker keeps a single photo, under
        // the second name.
        for (name in listOf("Insurance card", "Insurance card, front")) {
            pick(picker, GALLERY, image).getNameFieldView()!!.editText!!.setText(name)
            tap(activity.navigationController.presentedViewController!!, "addToConsultButton")
            waitFor { activity.navigationController.presentedViewController == null }
        }

        assertEquals(uploads, BackendStore.records(PhotosCalls.UPLOADS).size)
        assertEquals(listOf("Insurance card, front"), picker.photosArray.map { it.title })
        val forms = BackendStore.records("photo_forms").size
        tap(form, "photos_submit")
        waitFor { BackendStore.records("photo_forms").size == forms + 1 }
        val sent = BackendStore.records("photo_forms").last().getJSONArray("attached_images").getJSONObject(0)
        // The form carries that photo's base64 as image_base64.
        assertEquals(picker.photosArray.single().base64, sent.getString("image_base64"))
    }

    @Test
    fun editPhotoDialogRemovesOnePhoto() {
        val picker = openPhotosForm()
        upload(pick(picker, GALLERY, Uri.fromFile(writeImage("knee.png"))), "Knee")
        val kept = upload(pick(picker, GALLERY, Uri.fromFile(writeImage("elbow.png"))), "Elbow")

        // Tapping a filled slot shows the edit_photo dialog. Remove drops Knee, and Elbow moves
        // into slot 0, leaving slot 1 empty.
        slots(picker)[0].performClick()
        idle()
        tapDialogField("remove")
        waitFor { picker.photosArray.size == 1 }

        assertEquals(kept, picker.photosArray.single().uuid)
        val slots = slots(picker)
        assertTrue(slots[0].isPreviewImageSet())
        assertFalse(slots[1].isPreviewImageSet())
    }

    @Test
    fun editPhotoAndChooseAnotherReplacesIt() {
        val picker = openPhotosForm()
        val replaced = upload(pick(picker, GALLERY, Uri.fromFile(writeImage("hand.png"))), "Hand")
        val kept = upload(pick(picker, GALLERY, Uri.fromFile(writeImage("foot.png"))), "Foot")

        slots(picker)[0].performClick()
        idle()
        // Edit opens the modal for Hand; changePhotoButton shows the chooser again, and the new
        // uri must reach modal.photo before the upload.
        tapDialogField("edit")
        waitFor { activity.navigationController.presentedViewController is PhotoModalViewController }
        val modal = activity.navigationController.presentedViewController as PhotoModalViewController
        assertEquals("Hand", modal.getNameFieldView()!!.getFieldValue())

        val another = Uri.fromFile(writeImage("palm.png"))
        tapLabel(modal.screenData.fields.first { it.name == "changePhotoButton" })
        choose(GALLERY, another)
        waitFor { modal.photo.uri == another }
        val uuid = upload(modal, "Palm")

        // After the upload the replaced uuid is gone, and the new photo follows the kept one at
        // index 1.
        assertEquals(listOf(kept, uuid), picker.photosArray.map { it.uuid })
        assertFalse(picker.photosArray.any { it.uuid == replaced })
        assertEquals("Palm", picker.photosArray[1].title)
    }

    @Test
    fun fileThatIsNotAnImageShowsServerIconAndUploads() {
        val picker = openPhotosForm()
        // The pdf file holds text bytes, not an image.
        val pdf = File(activity.cacheDir, "results.pdf").apply { writeBytes("%PDF-1.4 lab results".toByteArray()) }

        val modal = pick(picker, FILE, Uri.fromFile(pdf))
        val preview = modal.screenData.fields.first { it.name == "photoPreview" }
        // For a non-image file the preview shows a server icon path; the loader tags the image
        // view with the server url, trailing slash trimmed, joined to that path.
        assertEquals("/api/v2/images/pdf_icon.png", preview.image)
        val icon = children(preview.view as WebImageView).filterIsInstance<ImageView>().first()
        waitFor { icon.drawable != null }
        assertEquals(
            GardafenSdkPreferences.getInstance().getServerUrl()!!.trimEnd('/') + "/api/v2/images/pdf_icon.png",
            icon.getTag(R.id.gardafen_image_loader_url)
        )

        val uuid = upload(modal, "Blood test")
        val record = BackendStore.records(PhotosCalls.UPLOADS).last()
        assertEquals(uuid, record.getString("uuid"))
        // The upload records the pdf extension and the file's exact byte length.
        assertEquals("pdf", record.getString("extension"))
        assertEquals(pdf.length(), record.getLong("file_size"))
        val slot = slots(picker)[0]
        // The slot shows the local pdf drawable, compared through constantState because each
        // getDrawable call can return a new instance.
        assertSame(
            activity.getDrawable(R.drawable.icn_pdf)!!.constantState,
            slot.drawable.constantState
        )
    }

    /** Opens the Photos form from the start screen and returns its picker. */
    private fun openPhotosForm(): FormPhotoPicker {
        // No name is passed; the match finds the start-screen field whose action value is
        // jobs/photos.
        tap(activity.navigationController.controllers.peek(), null) { it.action?.value == "jobs/photos" }
        waitFor { activity.navigationController.controllers.peek().screenData.name == "PhotosForm" }
        return activity.navigationController.controllers.peek().fields["attached_images"] as FormPhotoPicker
    }

    /** Taps the picker's first empty slot, picks the option and answers its activity with the uri. */
    private fun pick(picker: FormPhotoPicker, option: Int, uri: Uri): PhotoModalViewController {
        // Takes the first empty slot, so successive picks fill the slots in order; when every slot
        // is filled, first throws.
        slots(picker).first { !it.isPreviewImageSet() }.performClick()
        idle()
        choose(option, uri)
        waitFor { activity.navigationController.presentedViewController is PhotoModalViewController }
        return activity.navigationController.presentedViewController as PhotoModalViewController
    }

    /** Picks the option of the chooser shown and answers its activity with the uri. */
    private fun choose(option: Int, uri: Uri) {
        // The chooser is the latest alert dialog: clickOnItem selects the option and the positive
        // button confirms it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(option)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        // Answers the activity started for result with RESULT_OK and an intent carrying the uri;
        // if nothing was started, started is null and the test fails here.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Taps the field of the Photos form's edit_photo dialog, which a filled slot's tap shows. */
    private fun tapDialogField(name: String) {
        val screen = activity.navigationController.controllers.peek().screenData
        // edit_photo is looked up in the screen data of the top controller, which must be the
        // Photos form.
        tapLabel(dialogByName(screen, "edit_photo")!!.fields.first { it.name == name })
    }

    /** Taps the label of a text field, which takes the taps of its button. */
    private fun tapLabel(field: Field) {
        (field.view as CustomButton).label.performClick()
        idle()
    }

    /** Names the photo in the modal, taps its button and waits for the upload; returns its uuid. */
    private fun upload(modal: PhotoModalViewController, name: String): String {
        // The count is taken before the tap so the wait sees exactly one new record. The wait also
        // needs the modal gone, so the uuid returned belongs to this upload.
        val count = BackendStore.records(PhotosCalls.UPLOADS).size
        modal.getNameFieldView()!!.editText!!.setText(name)
        tap(modal, "addToConsultButton")
        waitFor {
            BackendStore.records(PhotosCalls.UPLOADS).size == count + 1 &&
                activity.navigationController.presentedViewController == null
        }
        return BackendStore.records(PhotosCalls.UPLOADS).last().getString("uuid")
    }

    /**
     * By default the match compares field names, and the field's view must exist or the test stops
     * with that field's name.
     */
    private fun tap(controller: BaseViewController, name: String?, match: (Field) -> Boolean = { it.name == name }) {
        val field = controller.screenData.fields.first(match)
        (field.view ?: error("No view for ${field.name}")).performClick()
        idle()
    }

    /**
     * Slots come in view-tree order, which is the order picks fill them.
     */
    private fun slots(picker: FormPhotoPicker): List<PhotoPickerImageView> =
        descendants(picker).filterIsInstance<PhotoPickerImageView>()

    private fun children(group: ViewGroup): List<View> = (0 until group.childCount).map(group::getChildAt)

    private fun writeImage(name: String): File {
        val file = File(activity.cacheDir, name)
        // A 64 by 48 image filled red, written as PNG; the quality of 100 has no effect because
        // PNG is lossless.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Runs the main looper's queued tasks so taps and dialogs take effect before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        /** The chooser's options with camera, gallery and file shown. */
        const val GALLERY = 1
        const val FILE = 2
    }
}
