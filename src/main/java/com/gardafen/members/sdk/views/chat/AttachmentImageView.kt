/*
 * Renders a chat bubble for image attachments: one large preview with up to two smaller previews
 * beside it, plus an optional caption. configureView must run first, because it stores the
 * controller and message, looks up the views, mirrors the layout for user messages, fills the
 * previews and caption, and wires a tap on the image group to the field's action and click event.
 * setUpAccessibility then gives the image group a single delegate covering all attachments and
 * decides whether the caption is announced separately. Document-type attachments get a file
 * preview instead of a loaded image.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.message.AttachmentAccessibilityDelegate
import com.gardafen.members.sdk.utils.accessibility.message.MessagingBubbleTextAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.setFilePreview
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.views.CardView

@SuppressLint("ViewConstructor")
class AttachmentImageView(
    context: Context,
    attributeSet: AttributeSet?
) : LinearLayout(context, attributeSet), AttachmentBubble {

    /**
     * Every use of this view goes through a safe call, so if the layout lacks it, the caption and
     * its accessibility setup are skipped.
     */
    private var tvAttachmentDescription: TextView? = null

    private lateinit var llImagesGroup: LinearLayout

    private lateinit var controller: BaseViewController
    private lateinit var chatMessage: ChatMessage

    init {
        inflate(context, R.layout.gardafen_messaging_attachment_image, this)
    }

    override fun configureView(
        field: Field,
        chatMessage: ChatMessage,
        isUserMessage: Boolean,
        controller: BaseViewController,
        colorManager: ColorManager
    ) {
        // controller must be set before setUpImages runs, because image previews load through
        // controller.mainAct.
        this.controller = controller
        this.chatMessage = chatMessage

        val images = chatMessage.attachmentData

        // setUpLayout below reads llImagesGroup, so this lookup must come before it.
        llImagesGroup = findViewById(R.id.llImagesGroup)
        tvAttachmentDescription = findViewById(R.id.tvAttachmentDescription)
        setUpLayout(isUserMessage, colorManager.getColorByName(PaletteValues.BACKGROUND))
        setUpImages(images)
        setImageDescription(getAttachmentBubbleDescription(chatMessage.data))
        tvAttachmentDescription?.setTextColor(colorManager.getColorByName(PaletteValues.TEXT))

        // Runs the field's own action first, then reports ON_CLICK_EVENT with the field's action
        // event states.
        llImagesGroup.setOnClickListener {
            controller.handleAction(field.action, field)

            val actionStates = FieldActionEventUtil.getActionEventStates(field)
            controller.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, actionStates)
        }
    }

    override fun setUpAccessibility(userName: String?, timestamp: String?) {
        // Throws if configureView has not run, since llImagesGroup and chatMessage are lateinit.
        ViewCompat.setAccessibilityDelegate(llImagesGroup, createImageAccessibilityDelegate(userName, timestamp))

        // The message text is read on its own only when it differs from the first attachment's description
        val messageText = chatMessage.data.field.text
        val messageDescription = messageText?.trim()
        val imageDescription =
            chatMessage.attachmentData?.firstOrNull()?.description?.trim()

        // Example: text " Sunset " and first description "Sunset" match after trimming, so the
        // caption view is not announced separately; text "Look" with description "Sunset" gets its
        // own delegate carrying the user name and timestamp.
        tvAttachmentDescription?.let { v ->
            if (messageDescription == imageDescription || messageText.isNullOrEmpty()) {
                v.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            } else {
                v.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                ViewCompat.setAccessibilityDelegate(v, MessagingBubbleTextAccessibilityDelegate(v, messageText, userName, timestamp = timestamp))
            }
        }

    }

    private fun createImageAccessibilityDelegate(userName: String?, timestamp: String?): AttachmentAccessibilityDelegate {
        // A null attachment list becomes an empty array, so the delegate is never given null.
        return AttachmentAccessibilityDelegate(
            llImagesGroup,
            userName,
            chatMessage.attachmentData ?: arrayOf(),
            timestamp
        )
    }

    private fun setImageDescription(text: String?) {
        tvAttachmentDescription?.let { v ->
            TDFont.setFont(v, TDFonts.regularFont())
            v.text = text
        }
    }

    /**
     * Colors the card if it exists and shows the image area; for user messages it also mirrors the
     * arrangement of large and small previews.
     */
    private fun setUpLayout(isUserMessage: Boolean, @ColorInt backgroundColor: Int) {
        val cardView = findViewById<CardView?>(R.id.cardView)
        cardView?.setBackgroundColor(backgroundColor)
        findViewById<View>(R.id.layoutAttachmentImage).visibility = VISIBLE
        if (isUserMessage) {
            // bringChildToFront moves the small-image column to the end of llImagesGroup's child
            // order, so this LinearLayout lays it out after the large image.
            llImagesGroup.bringChildToFront(findViewById(R.id.llSmallImagesContainer))
            val ivAttachmentImage = findViewById<ImageView>(R.id.ivAttachmentImage)
            val layoutAttachmentImageParams =
                ivAttachmentImage.layoutParams as LinearLayout.LayoutParams
            // The large image's margin moves from the start side to the end side, facing the small
            // column that now follows it.
            layoutAttachmentImageParams.marginStart = 0
            layoutAttachmentImageParams.marginEnd = DimensionUtils.dpResToPx(context, R.dimen.gardafen_images_preview_margin)
            ivAttachmentImage.layoutParams = layoutAttachmentImageParams
        }
    }

    /**
     * A null or empty list leaves the inflated previews untouched. Size 1 hides the small column,
     * size 2 hides only the bottom small view, and 3 or more widens the column to the small-bubble
     * size and fills only the first three; for example, 5 images show images[0], [1] and [2].
     */
    private fun setUpImages(images: Array<AttachmentData>?) = images?.takeIf { it.isNotEmpty() }?.let {
        val smallImagesContainer = findViewById<ViewGroup>(R.id.llSmallImagesContainer)

        val ivAttachmentImage = findViewById<ImageView>(R.id.ivAttachmentImage)
        val ivBottomSmall = findViewById<ImageView>(R.id.ivBottomSmall)
        val ivTopSmall = findViewById<ImageView>(R.id.ivTopSmall)

        when (images.size) {
            1 -> {
                smallImagesContainer.visibility = GONE
                setPreview(ivAttachmentImage, images[0])
            }
            2 -> {
                ivBottomSmall.visibility = GONE
                setPreview(ivAttachmentImage, images[0])
                setPreview(ivTopSmall, images[1])
            }
            else -> {
                val layoutParams = smallImagesContainer.layoutParams
                layoutParams.width = DimensionUtils.dpResToPx(context, R.dimen.gardafen_image_bubble_small_size)
                smallImagesContainer.layoutParams = layoutParams
                setPreview(ivAttachmentImage, images[0])
                setPreview(ivTopSmall, images[1])
                setPreview(ivBottomSmall, images[2])
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private fun setPreview(imageView: ImageView, attachmentData: AttachmentData?) {
        attachmentData?.let {
            // Attachments typed "document" get a file preview on a gray background with spacing_16
            // padding, scaled to fit; any other type is loaded from its url.
            if (attachmentData.type == "document") {
                imageView.setFilePreview(attachmentData)
                imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.grayColor))
                val padding = DimensionUtils.dpResToPx(imageView.context, R.dimen.spacing_16)

                imageView.setPadding(padding, padding, padding, padding)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            } else {
                setImagePreview(imageView, attachmentData)
            }
        }
    }

    private fun setImagePreview(imageView: ImageView, attachmentData: AttachmentData) {
            // Without a url nothing is loaded, and the view keeps its inflated content.
            attachmentData.url?.let {
                ImageLoader.loadImage(controller.mainAct, it, imageView, null, false)
            }
    }
}
