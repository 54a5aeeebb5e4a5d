/*
 * Opens the chat screen from the start screen and sends a message by voice. RECORD_AUDIO is
 * granted through Robolectric, the prompt's SendIcon in mic mode starts a SpeechRecognizer, and
 * the shadow recognizer is made to report results. The first result is expected as the sent
 * message, which the backend stores under chat_messages and answers with a reply bubble.
 * bubbleTexts reads the labels of the screen's MessagingBubbleText children in order.
 */
package com.gardafen.members.sdk.controllers

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.views.SendIcon
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stub.backend.BackendStore

/**
 * Speaking a message (J24) from the start of the app: the chat screen opened from the start
 * screen's button, the prompt's microphone, Robolectric's speech recognizer, and the backend
 * stand-in answering the spoken text.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewControllerTest : AppTestSupport(timeoutMillis = 15_000) {

    @Before
    fun start() {
        startApp()
        waitFor { activity.navigationController.controllers.isNotEmpty() }
    }

    @Test
    fun speaksMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = openChat()
        val before = bubbleTexts(chat)
        val prompt = chat.chatPrompt
        // single() fails the test if the prompt's direct children hold no SendIcon or more than
        // one.
        val mic = (0 until prompt.childCount).map { prompt.getChildAt(it) }.filterIsInstance<SendIcon>().single()
        assertTrue(mic.isInMicMode)

        mic.performClick()
        // This is the recognizer the mic tap created; its shadow lets the test fire the callbacks
        // the system would.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(
            android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
            recognizer.lastRecognizerIntent?.action
        )
        recognizer.triggerOnEndOfSpeech()
        // Two hypotheses are given, and only the first is expected to be sent and stored.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION,
                arrayListOf("When is my next visit", "When is my neck visit")
            )
        })

        val reply = "You said: \"When is my next visit\""
        // startsWith allows the reply to carry more text after the quoted words.
        waitFor { bubbleTexts(chat).lastOrNull()?.startsWith(reply) == true }
        // Every bubble but the reply: the earlier ones plus exactly one new bubble holding the
        // spoken text.
        assertEquals(before + "When is my next visit", bubbleTexts(chat).dropLast(1))
        assertEquals(
            "When is my next visit",
            BackendStore.records("chat_messages").last { it.getString("from") == "user" }.getString("text")
        )
        // The prompt's text field is left empty after the send.
        assertEquals("", prompt.editText.text.toString())
    }

    private fun openChat(): ChatViewController {
        val start = activity.navigationController.controllers.peek()
        // peek gives the top of the stack, which is the start screen here; its chat button is
        // found by the action value jobs/chat.
        val button = start.screenData.fields.first { it.action?.value == "jobs/chat" }
        (button.view ?: error("No chat button")).performClick()
        waitFor { activity.navigationController.controllers.peek() is ChatViewController }
        val chat = activity.navigationController.controllers.peek() as ChatViewController
        // Waits for the first bubbles, so before is not read from a screen that is still loading.
        waitFor { bubbleTexts(chat).isNotEmpty() }
        return chat
    }

    private fun bubbleTexts(chat: ChatViewController): List<String> =
        (0 until chat.screenItemsContainer.childCount)
            .map { chat.screenItemsContainer.getChildAt(it) }
            .filterIsInstance<MessagingBubbleText>()
            .map { it.label.text.toString() }
}
