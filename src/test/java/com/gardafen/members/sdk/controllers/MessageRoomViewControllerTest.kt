/*
 * Tests the message room screen opened from the start screen, comparing what it shows with what
 * the backend keeps. stored fetches the room's history through ApiInstance.gardafenAPI with a
 * large page size, and each test checks bubble labels and message ids against that list. perPage
 * reads the page size from the room's own screen data. The tests cover the first page and sending
 * text, an older page loading at the top, a reply arriving live once the room is subscribed on
 * PubNubServer, an image sent through the chooser and photo modal, and the back key restoring the
 * home screen's progress bar color.
 */
package com.gardafen.members.sdk.controllers

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.chat.AttachmentBubble
import com.gardafen.members.sdk.views.chat.AttachmentDocumentView
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stub.backend.BackendStore
import java.io.File
import java.io.FileOutputStream
import stub.backend.MessageRoomCalls
import stub.pubnub.PubNubServer

/**
 * The message room (J24) from the start of the app: MainActivity against the backend and PubNub
 * stand-ins, the room opened from the start screen's button.
 */
@RunWith(RobolectricTestRunner::class)
class MessageRoomViewControllerTest : AppTestSupport(timeoutMillis = 15_000) {

    @Before
    fun start() {
        startApp()
        waitFor { activity.navigationController.controllers.isNotEmpty() }
    }

    @Test
    fun opensRoomWithNewestPageAndSendsText() {
        val room = openRoom()
        // Read after the room opened, so it includes every message the room could show.
        val stored = stored()
        assertEquals(
            stored.takeLast(perPage(room)).map { it.getString("text") },
            bubbles(room).map { it.label.text.toString() }
        )
        // The care team's plan came with no text and no description: only its type is shown.
        val plan = descendants(room.screenItemsContainer).filterIsInstance<AttachmentDocumentView>().single()
        // The text is the empty description, a newline and then the type.
        assertEquals("\npdf", plan.findViewById<TextView>(R.id.tvAttachmentOtherDescription).text.toString())

        room.chatPrompt.editText.setText("Can I take it with food?")
        room.chatPrompt.messagingSendButton.performClick()

        waitFor { bubbles(room).lastOrNull()?.label?.text?.toString() == "Can I take it with food?" }
        val kept = stored().last()
        assertEquals("Can I take it with food?", kept.getString("text"))
        // The backend records the sender as participant 1 in the message's data.
        assertEquals(1, kept.getJSONObject("data").getInt("participant_id"))
        // The bubble carries the id the backend assigned to the message.
        assertEquals(kept.getJSONObject("data").getInt("message_id"), bubbles(room).last().chatMessage.messageId)
        // Exactly one new record is stored.
        assertEquals(stored.size + 1, stored().size)
    }

    @Test
    fun loadsOlderPageWhenScrolledToTop() {
        val room = openRoom()
        val shown = bubbles(room).map { it.chatMessage.messageId }
        // The page expected next is the newest per_page stored ids that are older than the first
        // shown one, oldest first. For example, with per_page 20 and the first shown id 41, the
        // expected ids are 21 to 40.
        val olderIds = stored().map { it.getJSONObject("data").getInt("message_id") }.filter { it < shown.first()!! }.takeLast(perPage(room))

        // The first page fills the screen, so there is room to scroll up to the older ones.
        val scrollView = room.rootScrollView
        // The content must be taller than the view, or scrolling to the top would change nothing.
        assertTrue(scrollView.getChildAt(0).height > scrollView.height)
        // Scrolling to the bottom with the same dispatch must load nothing, as the next assert
        // checks.
        scrollView.scrollTo(0, scrollView.getChildAt(0).height)
        dispatchScroll(scrollView)
        idle()
        assertEquals(shown, bubbles(room).map { it.chatMessage.messageId })
        // Back at the top, the dispatched scroll makes the room load the older page.
        scrollView.scrollTo(0, 0)
        dispatchScroll(scrollView)

        waitFor { bubbles(room).size == shown.size + olderIds.size }
        // The older page is placed before the shown messages, with order kept.
        assertEquals(olderIds + shown, bubbles(room).map { it.chatMessage.messageId })
    }

    @Test
    fun showsLiveMessage() {
        val room = openRoom()
        // The reply is sent only after the room listens on its channel.
        waitFor { PubNubServer.isSubscribed(MessageRoomCalls.channel(ROOM_ID)) }

        // The reply is posted through the API, not through the room's prompt, and must appear in
        // the room with the id the backend gave it.
        val answer = ApiInstance.gardafenAPI.makeApiCall(
            GardafenAPI.HTTPMethod.POST, "message_room/reply",
            hashMapOf<String, Any?>("message_room_id" to ROOM_ID, "body" to "Yes, with a meal is best."), false
        )
        assertTrue(answer.first)
        val messageId = (answer.second as JSONObject).getInt("message_id")

        waitFor { bubbles(room).lastOrNull()?.chatMessage?.messageId == messageId }
        assertEquals("Yes, with a meal is best.", bubbles(room).last().label.text.toString())
    }

    @Test
    fun sendsAttachmentMessage() {
        val room = openRoom()
        val before = stored().size
        // The upload count is taken before, to check that the photo modal made exactly one.
        val uploads = BackendStore.records("photo_uploads").size

        // The prompt's attachment button, the chooser's gallery, the picked image, then the photo
        // modal that uploads it to /photo_uploads.
        room.chatPrompt.attachmentButton!!.performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Picks the gallery item, then confirms with the positive button.
        shadowOf(dialog).clickOnItem(GALLERY)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The gallery pick starts an activity for result, and answering it plays the part of the
        // picked image.
        val started = shadowOf(activity).nextStartedActivityForResult
        // RESULT_OK with a file URI pointing at the image written to the cache directory.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(writeImage())))
        waitFor { activity.navigationController.presentedViewController is PhotoModalViewController }
        val modal = activity.navigationController.presentedViewController as PhotoModalViewController
        // The name typed here becomes the message's text, as the asserts below check.
        modal.getNameFieldView()!!.editText!!.setText("Lab results")
        modal.screenData.fields.first { it.name == "addToConsultButton" }.view!!.performClick()

        // The message record appears only after both the upload and the send have finished.
        waitFor { stored().size == before + 1 }
        assertEquals(uploads + 1, BackendStore.records("photo_uploads").size)
        val uuid = BackendStore.records("photo_uploads").last().getString("uuid")
        val kept = stored().last()
        // The message's attachment refers to the uploaded photo by its uuid.
        assertEquals(uuid, kept.getJSONObject("data").getJSONObject("attachment").getString("uuid"))
        assertEquals("Lab results", kept.getString("text"))
        waitFor { bubbles(room).lastOrNull()?.chatMessage?.messageId == kept.getJSONObject("data").getInt("message_id") }
        val bubble = bubbles(room).last()
        // The bubble's single attachment URL ends with the same uuid.
        assertEquals(uuid, bubble.chatMessage.attachmentData?.single()?.url?.substringAfterLast('/'))
        assertNotNull(descendants(bubble).firstOrNull { it is AttachmentBubble })
        // The photo modal is closed once the message is sent.
        assertEquals(null, activity.navigationController.presentedViewController)
    }

    @Test
    fun backKeyLeavesRoomAndHomeKeepsItsBar() {
        val bar = activity.navigationController.progressBar
        // The home screen's bar color is read before the room opens, and the room sets a different
        // one.
        val homeColor = (bar.background as ColorDrawable).color
        val room = openRoom()
        assertTrue((bar.background as ColorDrawable).color != homeColor)

        activity.onBackPressed()

        // Both the stack being back at one and the animation having ended are needed, so the color
        // read below is the final one.
        waitFor { activity.navigationController.controllers.size == 1 && !activity.navigationController.isAnimating }
        assertTrue(activity.navigationController.controllers.none { it === room })
        // Leaving the room puts the home color back on the same bar.
        assertEquals(homeColor, (bar.background as ColorDrawable).color)
    }

    private fun openRoom(): MessageRoomViewController {
        val start = activity.navigationController.controllers.peek()
        val button = start.screenData.fields.first { it.action?.value == "jobs/message_room" }
        (button.view ?: error("No room button")).performClick()
        waitFor { activity.navigationController.controllers.peek() is MessageRoomViewController }
        val room = activity.navigationController.controllers.peek() as MessageRoomViewController
        // Waits for the first page, so callers see loaded messages.
        waitFor { bubbles(room).isNotEmpty() }
        return room
    }

    /** The room's messages as the backend pages them to the room, oldest first. */
    private fun stored(): List<JSONObject> {
        // per_page 1000 fetches the whole history in one page for as long as the room holds fewer
        // than 1000 messages.
        val answer = ApiInstance.gardafenAPI.makeApiCall(
            GardafenAPI.HTTPMethod.POST, "message_room/messages",
            hashMapOf<String, Any?>("message_room_id" to ROOM_ID, "per_page" to 1000), false
        )
        val page = (answer.second as JSONObject).getJSONArray("messages")
        return (0 until page.length()).map { page.getJSONObject(it) }
    }

    private fun perPage(room: MessageRoomViewController): Int =
        (Misc.screenDataObject(room.screenData, "pagination") as JSONObject).getInt("per_page")

    private fun bubbles(room: MessageRoomViewController): List<MessagingBubbleText> =
        (0 until room.screenItemsContainer.childCount)
            .map { room.screenItemsContainer.getChildAt(it) }
            .filterIsInstance<MessagingBubbleText>()
            // The room's own auto-response bubble is not a stored message.
            .filter { it.chatMessage.messageId != null }

    private fun writeImage(): File {
        val file = File(activity.cacheDir, "lab.png")
        // A small solid-blue PNG, which is a real image file for the picker result.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Runs every main-looper task due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The framework calls this package-private dispatch when it draws a frame after a scroll.
    private fun dispatchScroll(view: android.view.View) {
        // Reflection is needed because dispatchOnScrollChanged is not public; calling it lets
        // scroll listeners run without drawing a frame.
        android.view.ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(view.viewTreeObserver)
    }

    private companion object {
        /**
         * The id used in every backend call and channel name here; it must match the room the
         * start screen's button opens.
         */
        const val ROOM_ID = 1
        /** The chooser's gallery option (camera, gallery and file are shown). */
        const val GALLERY = 1
    }
}
