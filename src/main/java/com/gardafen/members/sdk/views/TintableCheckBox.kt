/*
 * Draws a square check box straight onto the canvas: a rounded-rect background, an outline and a
 * stroked check-mark path, sized from a Layout or from overridable defaults. setPaintState picks
 * colours for each mix of focus, checked and enabled state and stores them in three shared paints
 * that onDraw reads, so each state change calls it and then invalidates. Checking and unchecking
 * run a short animator that fades the mark through checkPaintAlpha. An error status swaps the
 * outline to a fixed colour and hides the mark. Subclasses reshape the box by overriding the path,
 * paint, draw and size hooks.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewGroup
import android.widget.CompoundButton
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.utils.DefaultErrorHandler
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.colorOrNull
import com.gardafen.ui.dpToPx
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
open class TintableCheckBox @JvmOverloads constructor(
    context: Context,
    protected val colorManager: ColorManager? = null,
    layout: Layout?
) : CompoundButton(context), IErrorHandler by DefaultErrorHandler() {

    private var errorStatus = false
    override fun isErrorStatus() = errorStatus
    override fun setErrorStatus(value: Boolean) {
            errorStatus = value
            // Leaving the error state redraws the border of the box's present state.
            if (errorStatus) borderPaint.color = -0x36cee6 else setPaintState()
            invalidate()
        }

    private val borderRadius = layout?.cornerRadius ?: checkBorderRadius()
    private val errorRadius = borderRadius

    /**
     * A DP width wins over a DP height, in pixels. If neither is DP, `checkSize()` is used, for
     * example 24dp.
     */
    val size: Int = layout?.let { getSize(it) } ?: checkSize().roundToInt()
    val borderPaint = Paint()
    val backgroundPaint = Paint()
    private val errorPaint = Paint()
    private var anim: ValueAnimator? = null
    private lateinit var checkMark: Path
    val checkPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val border: RectF
    /**
     * Reapplied to checkPaint on every draw. It starts at 0, so a box built unchecked shows no
     * mark until an animation raises it.
     */
    private var checkPaintAlpha:Int = 0

    init {
        val borderThickness = layout?.borderThickness ?: checkBorderThickness()
        val halfBorderThickness = borderThickness / 2

        layoutParams = ViewGroup.LayoutParams(size, size)

        // Inset by half the stroke so the centred outline stays inside the view. For example, 48
        // px with a 2 px stroke gives a rect from 1 to 47.
        border = RectF(
            halfBorderThickness,
            halfBorderThickness,
            size - halfBorderThickness,
            size - halfBorderThickness,
        )
        borderPaint.strokeWidth = borderThickness
        borderPaint.style = Paint.Style.STROKE
        borderPaint.isAntiAlias = true
        borderPaint.color = -0x4e4c4d
        backgroundPaint.color = Color.WHITE
        // These open hooks run during construction, before any subclass property initializers, so
        // an override cannot yet rely on the subclass's own fields.
        setCheckMark()
        setCheckPaint()
        errorPaint.color = ColorUtils.errorYellowColor(context)
        errorPaint.isAntiAlias = true

        setPaintState()
    }

    private fun getSize(layout: Layout) = when {
        // A DP width whose value is null returns null here without trying the height, so the
        // caller falls back to checkSize().
        layout.width?.let { it.type == SizeType.DP } == true -> layout.width?.value?.dpToPx()?.roundToInt()
        layout.height?.let { it.type == SizeType.DP } == true -> layout.height?.value?.dpToPx()?.roundToInt()
        else -> null
    }

    open fun setCheckMark() {
        checkMark = Path()
        // The coordinates are fixed dp offsets from the top-left corner and do not scale with
        // size.
        checkMark.moveTo(8.75f.dpToPx(), 13.6f.dpToPx())
        checkMark.lineTo(11.9f.dpToPx(), 16.1f.dpToPx())
        checkMark.lineTo(16.63f.dpToPx(), 9.5f.dpToPx())
    }

    open fun setCheckPaint() {
        checkPaint.style = Paint.Style.STROKE
        checkPaint.strokeWidth = 2.75f.dpToPx()
        checkPaint.strokeCap = Paint.Cap.ROUND
        checkPaint.strokeJoin = Paint.Join.ROUND
    }

    open fun drawCheckedState(canvas: Canvas) {
        canvas.drawPath(checkMark, checkPaint)
    }

    protected open fun checkSize(): Float = 24f.dpToPx()
    protected open fun checkBorderThickness(): Float {
        return 1f.dpToPx()
    }

    protected open fun checkBorderRadius(): Float {
        return 4f.dpToPx()
    }

    protected fun setPaintColors(backgroundColor: Int, borderColor: Int, checkColor: Int) {
        checkPaint.color = checkColor
        borderPaint.color = borderColor
        backgroundPaint.color = backgroundColor
    }

    /**
     * Branch order matters. Focused and checked, and focused and disabled, both fall through to
     * `else`, where a checked box keeps its check mark in the checked blue.
     */
    protected open fun setPaintState() {
        when {
            !isFocused && isChecked && isEnabled ->
                setPaintColors(
                    -0xff9f04,
                    -0xff9f04,
                    Color.WHITE
                )
            !isFocused && !isChecked && !isEnabled ->
                setPaintColors(
                    -0x100e0f,
                    -0x6e6c6d,
                    -0x100e0f
                )
            !isFocused && isChecked && !isEnabled ->
                setPaintColors(
                    -0x4e4c4d,
                    -0x4e4c4d,
                    Color.WHITE
                )
            isFocused && !isChecked && isEnabled ->
                setPaintColors(
                    Color.WHITE,
                    -0xff9f04,
                    Color.WHITE
                )
            !isFocused && !isChecked && isEnabled ->
                setPaintColors(
                    Color.WHITE,
                    -0x6e6c6d,
                    Color.WHITE
                )
            else -> setPaintColors(
                Color.WHITE,
                -0x6e6c6d,
                if (isChecked) -0xff9f04 else Color.WHITE
            )
        }
        invalidate()
    }


    override fun onDraw(canvas: Canvas) {
        // Alpha must be set again here, because the colour that setPaintState writes into
        // checkPaint carries its own alpha and replaces the faded one.
        checkPaint.alpha = checkPaintAlpha
        drawBackground(canvas)
        drawBorder(canvas)
        // In the error state only the background and outline are drawn, so the mark is hidden
        // whatever isChecked says.
        if(!isErrorStatus)
            drawCheckedState(canvas)
    }

    open fun drawBorder(canvas: Canvas) {
        canvas.drawRoundRect(border, borderRadius, borderRadius, borderPaint)
    }

    open fun drawBackground(canvas: Canvas) {
        backgroundPaint.style = Paint.Style.FILL
        canvas.drawRoundRect(border, borderRadius, borderRadius, backgroundPaint)
    }

    /**
     * Returns null when there is no manager or colorOrNull yields nothing, so callers must supply
     * their own fallback.
     */
    protected fun getPaletteColor(value: PaletteValues) =
        colorManager?.getColorByName(value)?.colorOrNull()

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setPaintState()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Deferred to a later pass of the message loop, so the colours are chosen after the focus
        // callback has finished.
        post { setPaintState() }
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        // Only checking notifies the parent; unchecking does not.
        if (checked && parent is CheckBoxFieldButton) {
            (parent as? CheckBoxFieldButton)?.didSelectCheckbox()
        }
        val currentAnim = anim
        // A running animator is cancelled so that two animators never write checkPaintAlpha at the
        // same time.
        if (currentAnim != null && currentAnim.isRunning) {
            anim?.cancel()
        }

        post { setPaintState() }

        // isChecked now equals checked, so checking animates from 0 to 100 and unchecking from 100
        // to 0.
        val animValue = if (isChecked) 0F else 100F
        val animToValue = if (isChecked) 100F else 0F
        anim = ValueAnimator.ofFloat(animValue, animToValue)

        anim?.run {
            duration = 150L
            addUpdateListener {
                // When unchecking, the fraction is reversed so it falls from 1 to 0 in step with
                // the value. The base class ignores it, and subclasses may use it.
                val fraction = if (checked) it.animatedFraction else 1 - it.animatedFraction
                updateAnimatedValues(it.animatedValue as Float, fraction)
            }

            start()
        }
    }

    open fun updateAnimatedValues(value: Float, fraction: Float) {
        // Maps 0–100 onto 0–255 alpha. For example, a value of 50 gives 127.5, which rounds to
        // 128.
        checkPaintAlpha = ( value * 2.55).roundToInt()
        invalidate()
    }
}
