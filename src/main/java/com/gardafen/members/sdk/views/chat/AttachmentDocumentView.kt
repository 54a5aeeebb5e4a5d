/*
 * Renders a chat bubble for a non-image attachment as a horizontal row holding the inflated
 * description text and a download icon added in code. configureView stores the message, fills the
 * text with the caption, extension and size of the first attachment, places the icon according to
 * the sender side, and wires taps to the first attachment's action. setUpAccessibility reads the
 * stored message, so it must run after configureView. The description text view is looked up
 * lazily, on first use after the layout is inflated in init.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.message.AttachmentDocumentAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.extensions.toFileSize
import com.gardafen.members.sdk.views.TDTextView
import android.widget.ImageView
import android.view.ViewGroup

@SuppressLint("ViewConstructor")
class AttachmentDocumentView(
    context: Context,
    attributeSet: AttributeSet?
) : LinearLayout(context, attributeSet), AttachmentBubble {

    private lateinit var chatMessage: ChatMessage

    private val descriptionTextView: TDTextView by lazy {
        findViewById(R.id.tvAttachmentOtherDescription)
    }

    private var field: Field? = null
    private var isUserMessage: Boolean = false

    init {

        inflate(context, R.layout.gardafen_messaging_attachment_other_content, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Only the horizontal padding is replaced here; top and bottom keep the values already on
        // the view.
        val paddingH = resources.getDimension(R.dimen.gardafen_general_horizontal_margin).toInt()
        setPadding(paddingH, paddingTop, paddingH, paddingBottom)
    }

    override fun configureView(
        field: Field,
        chatMessage: ChatMessage,
        isUserMessage: Boolean,
        controller: BaseViewController,
        colorManager: ColorManager
    ) {
        this.field = field
        this.chatMessage = chatMessage
        this.isUserMessage = isUserMessage

        // The caption follows getAttachmentBubbleDescription's rules, and buildOtherDescription
        // then appends the file details on a second line.
        setOtherDescription(getAttachmentBubbleDescription(chatMessage.data))
        descriptionTextView.setTextColor(colorManager.getColorByName(PaletteValues.TEXT))
        configureDownloadImage()

        setOnClickListener {
            // Taps run the first attachment's action with a null field, whereas the image bubble
            // passes its field.
            controller.handleAction(chatMessage.attachmentData?.get(0)?.action, null)
        }
    }

    override fun setUpAccessibility(userName: String?, timestamp: String?) {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // createAccessibilityDelegate reads the lateinit chatMessage, so calling this before
        // configureView throws UninitializedPropertyAccessException.
        ViewCompat.setAccessibilityDelegate(this, createAccessibilityDelegate(userName, timestamp))
    }

    private fun createAccessibilityDelegate(
        userName: String?,
        timestamp: String?
    ): AttachmentDocumentAccessibilityDelegate {
        val description = getAttachmentBubbleDescription(chatMessage.data)

        // A missing attachment list is passed as an empty array, so the delegate is never given
        // null.
        return AttachmentDocumentAccessibilityDelegate(
            this,
            userName,
            description,
            chatMessage.attachmentData ?: arrayOf(),
            timestamp
        )
    }

    private fun configureDownloadImage() {
        val downloadImage = ImageView(context)

        val bubbleSpace = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        val padding = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)

        downloadImage.setImageResource(R.drawable.ic_download_file)
        downloadImage.setPadding(padding, padding, padding, padding)
        downloadImage.setBackgroundResource(R.drawable.gardafen_bg_stroke_black)

        // User messages insert the icon first with an end margin, ahead of the inflated children;
        // other messages append it after them with a start margin, so the icon sits on opposite
        // sides for the two senders.
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val index: Int
        if (isUserMessage) {
            params.marginEnd = bubbleSpace
            index = 0
        } else {
            params.marginStart = bubbleSpace
            index = childCount
        }

        downloadImage.layoutParams = params
        addView(downloadImage, index)
    }

    private fun setOtherDescription(description: String?) {
        TDFont.setFont(descriptionTextView, TDFonts.regularFont())
        descriptionTextView.text = buildOtherDescription(description)
    }

    /**
     * Builds two lines: the caption, then the extension and size of the first attachment. For
     * example, caption "Report", extension "pdf" and 2048 bytes give "Report\npdf | " followed by
     * toFileSize's text for 2048. A null caption or extension leaves its part empty, but the
     * newline is always present.
     */
    private fun buildOtherDescription(description: String?): String {
        val data: AttachmentData? = chatMessage.attachmentData?.get(0)
        val extension = data?.attachmentExtension
        val descriptionPartBuilder = StringBuilder()
        descriptionPartBuilder.append(description.orEmpty())
        descriptionPartBuilder.append("\n")
        descriptionPartBuilder.append(extension.orEmpty())

        val fileSize: Number? = chatMessage.attachmentData?.get(0)?.fileSizeBytes
        val fileSizeLabel = when {
            // A size that is null, or zero or negative after toInt(), drops the " | size" suffix
            // entirely.
            fileSize != null && fileSize.toInt() > 0 -> " | ${fileSize.toInt().toFileSize()}"
            else -> null
        }

        if (fileSizeLabel != null) {
            descriptionPartBuilder.append(fileSizeLabel)
        }

        return descriptionPartBuilder.toString()
    }
}
