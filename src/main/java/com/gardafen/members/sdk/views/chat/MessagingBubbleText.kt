package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManagerFactory
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.extensions.getInitials
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.formatTimeForMessageRoom
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.utils.palette.getPalette
import com.gardafen.members.sdk.views.ChatBubble

/**
 * The bubble of a message room message (field type [TYPE]): its text, its attachments (images or
 * a document), the action buttons the message offers, and a line with the sender and the time.
 *
 * Field data: the [ChatMessage] values, plus "actions": [ChatActionData, ...].
 */
@SuppressLint("ViewConstructor")
class MessagingBubbleText(
    mainActivity: MainActivity,
    field: Field,
    controller: BaseViewController
) : ChatBubble(mainActivity, field, controller), MessagingBubble {

    override lateinit var chatMessage: ChatMessage
        private set
    private lateinit var colorManager: ColorManager

    private val buttons = mutableListOf<MessagingBubbleActionButton>()
    val actionButtonsList: List<MessagingBubbleActionButton>
        get() = buttons
    private var attachmentView: View? = null
    private var actionClickListener: MessagingBubbleActionButton.OnActionButtonClickListener? = null

    override val viewField: Field
        get() = getField()

    init {
        render()
    }

    override fun setChildProperties() {
        chatMessage = ChatMessage.fromField(field)
        colorManager = DefaultColorManagerFactory.createColorManager(context, palette = field.getPalette())
    }

    override fun getTimestampPattern(): String = "yyyy-MM-dd'T'HH:mm:ssZ"

    /** Shows [message] in place of the current one (same message id, new content). */
    fun updateMessage(message: ChatMessage) {
        chatMessage = message
        field = message.data.field
        field.view = this
        val text = field.text?.takeIf { it.isNotEmpty() } ?: field.title
        label.text = text
        label.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        render()
    }

    /** Actions of this bubble's buttons go to [listener]. */
    fun setActionClick(listener: MessagingBubbleActionButton.OnActionButtonClickListener) {
        actionClickListener = listener
    }

    fun enableActions() = buttons.forEach { it.setActionEnabled(true) }

    fun disableActions() = buttons.forEach { it.setActionEnabled(false) }

    override fun setAvatarImage(participant: ChatParticipant?) {
        val imageUrl = participant?.avatarUrl
        if (imageUrl != null && imageUrl != "null") {
            loadImage(imageUrl, object : OnFailListener {
                override fun onFailure() = showInitials(participant)
            }, false)
        } else {
            showInitials(participant)
        }
        iconLayoutParams.bottomMargin = getIconMargin()
        icon.layoutParams = iconLayoutParams
        setDetailsText(participant)
    }

    override fun setAvatarImage(fileName: String) {
        icon.loadStaticImage(getDrawableIdByName(context, fileName))
    }

    private fun showInitials(participant: ChatParticipant?) {
        icon.setText(participant?.name.getInitials(), colorManager.getColorByName(PaletteValues.ACTIVE).takeUnless {
            it == ColorManager.DEFAULT_ERROR_COLOR_VALUE
        } ?: DEFAULT_AVATAR_COLOR)
    }

    private fun setDetailsText(participant: ChatParticipant?) {
        val timestamp = formatTimeForMessageRoom(chatMessage.data.timestamp, getTimestampPattern())
        messageBubbleAccessibilityDelegate.timestamp = timestamp
        timeStampLabel.text = formatDetailsText(this, participant?.formattedName, timestamp)
    }

    private fun render() {
        setDetailsText(field.data["participant"] as? ChatParticipant)
        renderAttachments()
        renderActions()
    }

    private fun renderAttachments() {
        attachmentView?.let { bubbleContainer.removeView(it) }
        attachmentView = null
        val attachments = chatMessage.attachmentData?.takeIf { it.isNotEmpty() } ?: return
        val bubble: AttachmentBubble = if (attachments.all { it.type == IMAGE_TYPE }) {
            AttachmentImageView(context, null)
        } else {
            AttachmentDocumentView(context, null)
        }
        bubble.configureView(field, chatMessage, isRightAligned, controller, colorManager)
        val participant = field.data["participant"] as? ChatParticipant
        bubble.setUpAccessibility(participant?.formattedName, messageBubbleAccessibilityDelegate.timestamp)
        val view = bubble as View
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The attachment goes first and shows the description itself, so the label is hidden.
        bubbleContainer.addView(view, 0)
        attachmentView = view
        label.visibility = View.GONE
    }

    private fun renderActions() {
        buttons.forEach { bubbleContainer.removeView(it) }
        buttons.clear()
        val actions = field.fieldData?.optJSONArray(ACTIONS_KEY) ?: return
        val buttonColors = MessagingBubbleActionButton.ActionButtonColorManager(
            context,
            ColorSet.create(context, palette = field.getPalette()),
            ACTION_TEXT_COLOR,
            ACTION_DISABLED_TEXT_COLOR,
            getTextColor(),
        )
        val forwarder = object : MessagingBubbleActionButton.OnActionButtonClickListener {
            override fun onActionButtonClick(chatActionData: ChatActionData) {
                actionClickListener?.onActionButtonClick(chatActionData)
            }
        }
        for (index in 0 until actions.length()) {
            val data = ChatActionData.fromJson(actions.optJSONObject(index) ?: continue)
            val button = MessagingBubbleActionButton(context, data, buttonColors, forwarder)
            bubbleContainer.addView(button)
            buttons.add(button)
        }
    }

    companion object {
        const val TYPE = "messageRoomBubble"
        private const val ACTIONS_KEY = "actions"
        private const val IMAGE_TYPE = "image"
        private const val DEFAULT_AVATAR_COLOR = 0xFF005C95.toInt()
        private const val ACTION_TEXT_COLOR = 0xFF005C95.toInt()
        private const val ACTION_DISABLED_TEXT_COLOR = 0xFF9E9E9E.toInt()

        @JvmStatic
        fun create(mainActivity: MainActivity, root: ViewGroup, field: Field, position: Int,
                   controller: BaseViewController): Boolean {
            val bubble = MessagingBubbleText(mainActivity, field, controller)
            UIFactory.addToRootView(bubble, root, position)
            return true
        }
    }
}
