package com.gardafen.members.sdk.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.ui.NumberUtils

/**
 * One slot of FormPhotoPicker: a square a third of its row wide. Empty, it shows a "+" (and a
 * "*" when photo [number] is within the required minimum [minLimit]); once a preview is set it
 * shows the photo cropped to the square. In error its border turns red.
 *
 * @param addEndMargin whether a gap follows this slot in its row
 * @param number the slot's number, from 1
 */
class PhotoPickerImageView(
    context: MainActivity,
    addEndMargin: Boolean,
    private val number: Int,
    private val minLimit: Int
) : AppCompatImageView(context) {

    private var previewImageSet = false
    private var errorStatus = false

    private val border = GradientDrawable().apply {
        setColor(FILL_COLOR)
        cornerRadius = NumberUtils.dpToPx(4).toFloat()
    }

    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MARK_COLOR
        strokeWidth = NumberUtils.dpToPx(2).toFloat()
        strokeCap = Paint.Cap.ROUND
    }

    private val requiredPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ERROR_COLOR
        textSize = NumberUtils.dpToPx(18).toFloat()
        textAlign = Paint.Align.RIGHT
    }

    init {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            if (addEndMargin) {
                marginEnd = NumberUtils.dpToPx(10)
            }
        }
        scaleType = ScaleType.CENTER_CROP
        cropToPadding = true
        val inset = NumberUtils.dpToPx(1)
        setPadding(inset, inset, inset, inset)
        background = border
        isClickable = true
        isFocusable = true
        updateLook()
    }

    private val isRequired: Boolean
        get() = number <= minLimit

    fun isPreviewImageSet(): Boolean = previewImageSet

    /** Clears the photo: the slot is empty again. */
    fun resetPreviewPhoto() {
        setImageDrawable(null)
    }

    fun setErrorStatus(value: Boolean) {
        errorStatus = value
        updateLook()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        previewImageSet = drawable != null
        updateLook()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A square as wide as the row gives the slot.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (previewImageSet) {
            return
        }
        val cx = width / 2f
        val cy = height / 2f
        val arm = NumberUtils.dpToPx(12).toFloat()
        canvas.drawLine(cx - arm, cy, cx + arm, cy, markPaint)
        canvas.drawLine(cx, cy - arm, cx, cy + arm, markPaint)
        if (isRequired) {
            val margin = NumberUtils.dpToPx(6).toFloat()
            canvas.drawText("*", width - margin, margin + requiredPaint.textSize, requiredPaint)
        }
    }

    /** Border colour and spoken description for the current state. Called during construction too. */
    private fun updateLook() {
        @Suppress("SENSELESS_COMPARISON")
        if (border == null) return
        border.setStroke(
            NumberUtils.dpToPx(if (errorStatus) 2 else 1),
            if (errorStatus) ERROR_COLOR else BORDER_COLOR
        )
        contentDescription = when {
            previewImageSet -> StringUtils.localized("Photo %s", number)
            isRequired -> StringUtils.localized("Add photo %s, required", number)
            else -> StringUtils.localized("Add photo %s", number)
        }
        invalidate()
    }

    companion object {
        private const val FILL_COLOR = 0xFFF2F2F2.toInt()
        private const val BORDER_COLOR = 0xFFBDBDBD.toInt()
        private const val MARK_COLOR = 0xFF8A8A8A.toInt()
        private const val ERROR_COLOR = 0xFFC9311A.toInt()
    }
}
