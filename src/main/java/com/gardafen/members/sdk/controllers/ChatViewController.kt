package com.gardafen.members.sdk.controllers

import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import org.json.JSONObject
import java.util.Locale

/**
 * A chat with an assistant: the prompt sends the text (typed or spoken) with the screen's action
 * and the backend answers the reply, `{"message": <bubble field>}`, which is added under the
 * messages. While a reply is awaited a placeholder bubble shows. After a spoken message, the
 * replies are read aloud until the user types again.
 */
open class ChatViewController : BaseChatViewController() {

    private var textToSpeech: TextToSpeech? = null
    private var speakReplies = false
    private var placeholderField: Field? = null

    override fun submitChatMessage(text: String?) {
        if (text.isNullOrBlank()) return
        addUserMessage(text)
        super.submitChatMessage(text)
    }

    override fun addParamsToSubmitMessage(text: String?) {
        urlRequest.params[MESSAGE_KEY] = text
    }

    override fun onMicEnabled() {
        speakReplies = true
    }

    /** Shows the user's own message at once, on the right. */
    private fun addUserMessage(text: String) {
        val field = Field().apply {
            name = "user_message_" + System.nanoTime()
            type = MessagingBubbleText.TYPE
            this.text = text
            params.add("TDFieldOptionRight")
            fieldData = JSONObject()
        }
        createViewForField(screenItemsContainer, -1, field)
        if (chatPrompt.editText.isFocused) speakReplies = false
        scrollDown()
    }

    /** Shows a bubble that stands for the reply until it comes. */
    fun setPlaceholderChatBubble() {
        if (placeholderField != null) return
        val field = Field().apply {
            name = PLACEHOLDER_NAME
            type = MessagingBubbleText.TYPE
            text = "\u2026"
            fieldData = JSONObject()
        }
        createViewForField(screenItemsContainer, -1, field)
        placeholderField = field
    }

    private fun removePlaceholderChatBubble() {
        placeholderField?.let { removeField(it.name) }
        placeholderField = null
    }

    override fun actionSuccessCompletion(response: URLResponse?) {
        val json = response?.responseJSON
        val message = json?.optJSONObject(MESSAGE_KEY)
        if (message == null) {
            removePlaceholderChatBubble()
            super.actionSuccessCompletion(response)
            return
        }
        urlRequest.params.remove(MESSAGE_KEY)
        removePlaceholderChatBubble()
        val field = ScreenParser.parseField(message, null, false, screenData, null)
        createViewForField(screenItemsContainer, -1, field)
        scrollDown()
        if (speakReplies) speak(field.text ?: field.title)
    }

    private fun speak(text: String?) {
        if (text.isNullOrBlank()) return
        val tts = textToSpeech
        if (tts != null) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
            return
        }
        var created: TextToSpeech? = null
        created = TextToSpeech(mainAct) { status ->
            if (status == TextToSpeech.SUCCESS) {
                created?.setLanguage(Locale.getDefault())
                created?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
            }
        }
        textToSpeech = created
    }

    /** Stops reading a reply aloud (e.g. when the user starts speaking). */
    fun stopTTS() {
        textToSpeech?.stop()
    }

    override fun onStop() {
        stopTTS()
        super.onStop()
    }

    override fun onActivityDestroyed() {
        textToSpeech?.shutdown()
        textToSpeech = null
        super.onActivityDestroyed()
    }

    companion object {
        const val NAME = "ChatViewController"
        private const val MESSAGE_KEY = "message"
        private const val PLACEHOLDER_NAME = "chatPlaceholderBubble"
        private const val UTTERANCE_ID = "chat_reply"

        /** A thin line across the prompt. */
        @JvmStatic
        fun getSeparatorView(mainAct: MainActivity): View = View(mainAct).apply {
            setBackgroundColor(mainAct.resources.getColor(R.color.messaging_gray, null))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
            )
        }
    }
}
