/*
 * Renders one chat message as a bubble with an avatar, a name-and-time details label and
 * palette-driven colors. The base ChatBubble constructor calls setChildProperties, which builds
 * chatMessage and colorManager; the init block then reads chatMessage to format the timestamp, so
 * that order must hold. The avatar comes from a remote URL, a local drawable or a lazily created
 * initials view when no image is available or loading fails. Each color getter asks the field's
 * palette first and falls back to the base class when the palette has no entry.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.formatTimeForMessageRoom
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManagerFactory
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.utils.palette.getPalette
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
class TextChatBubbleMessaging(
        mainActivity: MainActivity,
        field: Field,
        controller: BaseViewController
) : ChatBubble(mainActivity, field, controller), MessagingBubble {
    // Assigned in setChildProperties, which the base constructor calls
    override lateinit var chatMessage: ChatMessage
        private set
    private var initialsTV: TdAvatarInitials? = null
    /**
     * Null when the field data has no "participant" entry or it is not a ChatParticipant; the
     * avatar and details text then work without a name.
     */
    private val messageParticipant: ChatParticipant?
    private val formattedTimestamp: String?
    private lateinit var colorManager: ColorManager

    init {
        messageParticipant = field.data["participant"] as? ChatParticipant
        // Runs after the base constructor, so chatMessage is already set by setChildProperties;
        // the same string is shared with the accessibility delegate and setDetailsText.
        formattedTimestamp = formatTimeForMessageRoom(chatMessage.data.timestamp, getTimestampPattern())
        messageBubbleAccessibilityDelegate.timestamp = formattedTimestamp
    }
    override val viewField: Field
        get() = getField()

    override fun setChildProperties() {
        chatMessage = ChatMessage.fromField(field)
        colorManager = DefaultColorManagerFactory.createColorManager(context, palette = field.getPalette())
    }

    override fun getTimestampKey(): String = "bubbleTimestamp"

    override fun getTimestampColorKey(): String = "timestampLabelColor"

    override fun getTimestampPattern(): String = "yyyy-MM-dd'T'HH:mm:ssZ"

    /**
     * Sum of the label's top margin, its measured height and the icon margin, for example 8 + 40 +
     * 4 = 52, so it is only meaningful after the label has been measured.
     */
    override fun getBubbleFrameBottom(): Float =
        (labelLayoutParams.topMargin + label.measuredHeight + ChatBubble.getIconMargin()).toFloat()

    override fun getTimestampLabelMargin(): Int = 0

    override fun getTimestampLabelMarginBottom(): Int = 0

    override fun getTimestampLabelMarginTop(): Int = NumberUtils.dpToPx(16)

    override fun setAvatarImage(participant: ChatParticipant?) {
        // Display the avatar image if available otherwise display initials view
        val imageUrl = participant?.avatarUrl
        // The literal text "null" is treated like a missing URL, so such participants get the
        // initials view instead of a doomed download.
        if (imageUrl != null && imageUrl != "null") {
            loadImage(imageUrl, object : OnFailListener {
                override fun onFailure() {
                    //Failed to download image
                    displayInitialsView(participant)
                }
            }, false)
        } else {
            displayInitialsView(participant)
        }
        // Runs on both branches, so the icon keeps its bottom margin even when initials are shown
        // in its place.
        displayImage()
    }
    //Displays the image from local resources instead of downloading over the network
    //the fileName should only include the file name, for example, chat_avatar
    override fun setAvatarImage(fileName : String) {
        val iconId = getDrawableIdByName(context, fileName)
        icon.loadStaticImage(iconId)
    }
    fun setVerticalMargins(offset : Int) {
        // Throws if the bubble is not inside a LinearLayout; reassigning layoutParams is what
        // makes the new margins take effect.
        val bubbleLayoutParams = layoutParams as LinearLayout.LayoutParams
        bubbleLayoutParams.topMargin = offset
        bubbleLayoutParams.bottomMargin = offset
        layoutParams = bubbleLayoutParams
    }

    fun setDetailsText() {
        val participantName = messageParticipant?.formattedName
        // Combines the participant's formatted name with the timestamp formatted in init; either
        // may be null.
        timeStampLabel.text = formatDetailsText(this, participantName, formattedTimestamp)
        timeStampLabel.layoutParams = timestampLabelLayoutParams
    }

    private fun displayInitialsView(participant: ChatParticipant?) {
        (initialsTV ?: createInitialsView(participant)).setInitials(participant?.name)
        // INVISIBLE rather than GONE keeps the icon's space in the layout, which the initials view
        // shares.
        icon.visibility = View.INVISIBLE
    }

    private fun createInitialsView(participant: ChatParticipant?): TdAvatarInitials {
        val initialsTV = TdAvatarInitials(context, null)
        // Sharing iconLayoutParams places the initials exactly where the icon sits.
        initialsTV.layoutParams = iconLayoutParams
        initialsTV.colorManager = TdAvatarInitials.TDAvatarInitialsColorManager(context, participant, field)
        this.initialsTV = initialsTV
        addView(this.initialsTV)
        return initialsTV
    }

    private fun displayImage() {
        iconLayoutParams.bottomMargin = ChatBubble.getIconMargin()
        icon.layoutParams = iconLayoutParams
    }

    override fun getBubbleColor(): Int {
        val color = colorManager.getColorByName(PaletteValues.BACKGROUND)
        // The error sentinel means the palette had no usable BACKGROUND entry, so the base bubble
        // color is used instead.
        return if (color == ColorManager.DEFAULT_ERROR_COLOR_VALUE) super.getBubbleColor() else color
    }
    override fun getTextColor(): Int {
        val color = colorManager.getColorByName(PaletteValues.TEXT)
        return if (color == ColorManager.DEFAULT_ERROR_COLOR_VALUE) super.getTextColor() else color
    }
    override fun getTimestampTextColor(): Int {
        val color = colorManager.getColorByName(PaletteValues.TIMESTAMP)
        return if (color == ColorManager.DEFAULT_ERROR_COLOR_VALUE) super.getTimestampTextColor() else color
    }
}
