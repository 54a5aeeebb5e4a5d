package com.gardafen.members.sdk.controllers.shared

import android.view.View
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.ChatPrompt
import com.gardafen.members.sdk.views.chat.MessagingBubbleText

/**
 * A screen of chat messages with a [ChatPrompt] in its footer. Submitting the prompt sends its
 * text with the screen's action (the backend answers the new message).
 */
open class BaseChatViewController : BaseViewController() {

    /** The prompt of the screen; made in [setupChatPrompt]. */
    lateinit var chatPrompt: ChatPrompt
        private set

    /** The field type of the bubbles this screen adds itself (e.g. the auto response). */
    var bubbleFieldType: String = MessagingBubbleText.TYPE

    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)
        setupChatPrompt()
        footerItemsContainer.visibility = View.VISIBLE
    }

    /** Makes the prompt and adds it to the footer; its submissions go to [submitChatMessage]. */
    open fun setupChatPrompt() {
        val prompt = ChatPrompt(mainAct, initialText(), this)
        prompt.setOnSubmitListener { text -> submitChatMessage(text) }
        prompt.setOnMicEnabledListener { onMicEnabled() }
        footerItemsContainer.addView(prompt)
        chatPrompt = prompt
    }

    /** The text the prompt starts with: the screen data's "initial_text", else none. */
    protected open fun initialText(): String =
        Misc.screenDataObject(screen, INITIAL_TEXT_KEY) as? String ?: ""

    /** Sends [text] as a new message with the screen's action. */
    open fun submitChatMessage(text: String?) {
        addParamsToSubmitMessage(text)
        screenActionRequested()
    }

    /** Adds what a new message sends to [urlRequest]; subclasses add their values. */
    open fun addParamsToSubmitMessage(text: String?) {
    }

    /** A message was spoken into the prompt and sent. */
    protected open fun onMicEnabled() {
    }

    /** Scrolls the messages to the newest one, once the views are laid out. */
    fun scrollDown() {
        val scrollView = rootScrollView ?: return
        scrollView.post {
            val content = scrollView.getChildAt(scrollView.childCount - 1) ?: return@post
            scrollView.smoothScrollTo(0, content.bottom)
        }
    }

    companion object {
        private const val INITIAL_TEXT_KEY = "initial_text"
    }
}
