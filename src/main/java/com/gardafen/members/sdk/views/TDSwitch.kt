package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable

import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.accessibility.TDSwitchAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.ui.NumberUtils

import kotlin.properties.Delegates

/**
 * Instantiate a new TDSwitch instance.
 *
 * @param context context
 * @param attrs attrs
 * @param defStyleAttr default style attribute
 */
class TDSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable, FieldValueHandler {

    companion object {
        const val THUMB_ANIMATION_DURATION = 250L
    }

    // B R A N D I N G - C O L O R S

    private val trackColorOn = 0xff46944b.toInt()
    private val trackColorOff = 0xffffffff.toInt()
    private val trackColorDisabledOn = 0x6646944b
    private val trackColorDisabledOff = 0xffe5e8e8.toInt()

    private val trackBorderColorOff =  0xff919393.toInt()
    private val trackBorderColorDisabledOff = 0xffb1b3b3.toInt()
    private val trackBorderColorFocused = 0xff0060fc.toInt()

    private val thumbColorOn = 0xffffffff.toInt()
    private val thumbColorOff = 0xffb1b3b3.toInt()

    // S I Z E S

    private val trackWidth = NumberUtils.dpToPx(60)
    private val trackHeight = NumberUtils.dpToPx(32)

    private val trackBorderWidth = NumberUtils.dpToPx(1f)
    private val trackBorderRadius = NumberUtils.dpToPx(16f)

    // T R A C K - V A R I A B L E S

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackRectF = RectF()

    private val trackBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackBorderRectF = RectF()

    // T H U M B - V A R I A B L E S

    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbOffset = NumberUtils.dpToPx(4)
    private val thumbRadius = NumberUtils.dpToPx(12f)

    private var isThumbTouched = false
    private var isThumbMoved = false
    private var thumbXStart = 0f
    private var thumbXEnd = 0f
    private var thumbX = 0f
    private var thumbY = 0f

    // C H E C K M A R K - V A R I A B L E S

    private val checkWidth = NumberUtils.dpToPx(16)
    private val checkColor = 0xff2c632f.toInt()
    private val checkColorDisabled = 0x662c632f
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val checkPath = Path()

    /** The switch field this switch shows; its value is the checked state. */
    var tdField: Field? = null

    // L I S T E N E R - V A R I A B L E S

    internal var onCheckedChangeListener: OnCheckedChangeListener? = null

    /**
     * The observer runs after the assignment, so isChecked() already returns the new value here.
     * setChecked assigns only on a real change, so this announces and notifies once per change.
     */
    private var _isChecked: Boolean by Delegates.observable(false) { _, _, checked ->
        announceForAccessibility(if (isChecked()) "selected".localized() else "not selected".localized())
        onCheckedChangeListener?.onCheckedChanged(this, checked)
    }

    // A N I M A T I O N - V A R I A B L E S

    private var thumbAnimator = ValueAnimator()
    private var argbEvaluator = ArgbEvaluator()
    private var switchUpdateListener = ValueAnimator.AnimatorUpdateListener {
        updateAnimationValues(it.animatedValue as Float)
        invalidate()
    }

    /**
     * Property initializers above run before this block, so thumbAnimator and the paints exist
     * when initAttrs calls setChecked. initColors follows so the paints reflect the enabled and
     * checked state read from XML.
     */
    init {
        initAttrs(attrs, defStyleAttr)
        initColors()
        initBounds()
        addCheckedTestingTag("not_checked")
        // Resets the range, since the setChecked call made during initAttrs may have set it to run
        // 0→1.
        thumbAnimator.setFloatValues(0f, 1f)
        thumbAnimator.duration = THUMB_ANIMATION_DURATION
        thumbAnimator.addUpdateListener(switchUpdateListener)
        isClickable = true
        ViewCompat.setAccessibilityDelegate(this, TDSwitchAccessibilityDelegate(this))
    }

    // C U S T O M - V I E W - M E T H O D S

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)

        // An AT_MOST width is capped at the track width, so the view never asks for more than the
        // track it draws.
        val viewWidth = when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.EXACTLY -> sizeWidth
            MeasureSpec.UNSPECIFIED -> trackWidth
            else -> sizeWidth.coerceAtMost(trackWidth)
        }

        val viewHeight = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> sizeHeight
            MeasureSpec.UNSPECIFIED -> trackHeight
            else -> sizeHeight.coerceAtMost(trackHeight)
        }

        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The thumb centre and the checkmark depend on measuredHeight, so they can only be
        // computed once a size is known.
        initThumbPosition()
        initCheckPath()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // track
        canvas.drawRoundRect(
            trackRectF, trackBorderRadius, trackBorderRadius, trackPaint
        )

        // track border
        canvas.drawRoundRect(
            trackBorderRectF, trackBorderRadius, trackBorderRadius, trackBorderPaint
        )

        // track checkmark
        canvas.drawPath(checkPath, checkPaint)

        // thumb
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        initColors()
        invalidate()
    }

    // C H E C K A B L E - M E T H O D S

    override fun setChecked(checked: Boolean) {
        if (_isChecked != checked) {
            _isChecked = checked

            if (_isChecked) {
                thumbAnimator.setFloatValues(0f, 1f)
                addCheckedTestingTag("checked")
            } else {
                thumbAnimator.setFloatValues(1f, 0f)
                addCheckedTestingTag("not_checked")
            }

            startThumbAnimation()
        }
    }

    /**
     * The tag and content description are overwritten only during automated testing.
     */
    private fun addCheckedTestingTag(checked: String) {
        if (ApiInstance.isAutomatedTesting) {
            tag = checked
            contentDescription = checked
        }
    }

    override fun isChecked(): Boolean {
        return _isChecked
    }

    override fun toggle() {
        setChecked(!isChecked())
    }

    /**
     * Add an OnCheckedChangeListener to the TDSwitch.
     *
     * @param onCheckedChangeListener onCheckedChangeListener
     */
    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener
    }

    // F I E L D - V A L U E - M E T H O D S

    override fun getField(): Field? = tdField

    override fun getFieldValue(): Any = isChecked()

    override fun setFieldValue(value: Any?) = setChecked(value == true)

    override fun conditionalFieldAction() = Unit

    override fun onConfigurationChanged() = Unit

    override fun getBottomMargin(): Int = 0

    // E V E N T - L I S T E N E R - I N T E R F A C E

    /**
     * TDSwitch on checked change listener interface.
     */
    fun interface OnCheckedChangeListener {
        /**
         * The method gets called on checked change.
         */
        fun onCheckedChanged(view: TDSwitch, isChecked: Boolean)
    }

    // C L I C K - F U N C T I O N S

    override fun performClick(): Boolean {
        toggle()
        trackBorderPaint.color = trackBorderColorOff
        // The border is hidden (alpha 0) when the new state is checked and fully opaque when
        // unchecked.
        trackBorderPaint.alpha = (255 * if (isChecked()) 0 else 1)
        invalidate()
        // toggle() runs before super.performClick(), so click listeners already see the new
        // checked state.
        return super.performClick()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }

        var x = event.x

        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // A move counts as a drag only if the press began on the thumb and the pointer has
                // since left its horizontal span. Once set, it stays true until UP or CANCEL.
                isThumbMoved = if (isThumbTouched) {
                    if (isThumbMoved) {
                        true
                    } else {
                        x > (thumbX + thumbRadius) || x < (thumbX - thumbRadius)
                    }
                } else {
                    false
                }

                if (isThumbMoved) {
                    // Prevent parent from intercepting touch event
                    parent.requestDisallowInterceptTouchEvent(true)

                    // If the thumb is not at its final position, decrease touch position by the thumb
                    // radius to move the thumb to the touch position and not leave it behind
                    if (x > thumbX && thumbX != thumbXEnd) {
                        x -= thumbRadius
                    } else if (x < thumbX && thumbX != thumbXStart) {
                        x += thumbRadius
                    }

                    // getThumbFraction clamps to 0..1, so dragging past either end pins the thumb
                    // at that end.
                    updateAnimationValues(getThumbFraction(x))
                    invalidate()
                }

                return super.onTouchEvent(event)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (isThumbMoved) {
                    // Example in dp: the start is 17 and the end is 43. A thumb at 30 gives a
                    // fraction of 0.5, which counts as checked.
                    val fraction = getThumbFraction(thumbX)

                    // setChecked may start a 0↔1 animation, or do nothing if the state is
                    // unchanged. The range set next replaces it, so the thumb glides from where it
                    // was released instead of jumping.
                    setChecked(fraction >= 0.5f)
                    val checkedFraction = if (isChecked()) 1f else 0f

                    thumbAnimator.setFloatValues(fraction, checkedFraction)
                    startThumbAnimation()
                    isThumbMoved = false
                    // Returning without calling super means a finished drag never also triggers
                    // performClick and toggles a second time.
                    return true
                }
            }
            MotionEvent.ACTION_DOWN -> {
                // Only the horizontal distance from the thumb centre is tested.
                isThumbTouched = x <= (thumbX + thumbRadius) && x >= (thumbX - thumbRadius)
            }
            else -> {
                return super.onTouchEvent(event)
            }
        }

        return super.onTouchEvent(event)
    }

    // F O C U S - F U N C T I O N S

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setHighlighted(gainFocus)
    }

    private fun setHighlighted(isFocused: Boolean) {
        val alpha = if (isChecked()) 0 else formatAlphaValue(1f)
        trackBorderPaint.color = if (isFocused) trackBorderColorFocused else trackBorderColorOff
        trackBorderPaint.alpha = alpha
    }

    // I N I T - F U N C T I O N S

    private fun initAttrs(attrs: AttributeSet?, defStyle: Int) {
        // The TypedArray must be recycled; the finally block does this even if reading an
        // attribute throws.
        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.TDSwitch,
            defStyle,
            0
        )
        try {
            isEnabled = array.getBoolean(R.styleable.TDSwitch_android_enabled, true)
            // No listener is set yet, so a checked XML default only triggers the accessibility
            // announcement.
            setChecked(array.getBoolean(R.styleable.TDSwitch_android_checked, false))
        } finally {
            array.recycle()
        }
    }

    private fun initColors() {
        trackPaint.apply {
            color = getTrackColor()
            style = Paint.Style.FILL
        }

        trackBorderPaint.apply {
            color = getBorderColor()
            // A checked switch draws no border.
            alpha = if (isChecked()) 0 else formatAlphaValue(1f)
            style = Paint.Style.STROKE
            strokeWidth = trackBorderWidth
        }

        thumbPaint.apply {
            color = getThumbColor()
            style = Paint.Style.FILL
        }

        checkPaint.apply {
            color = getCheckColor()
            style = Paint.Style.STROKE
            strokeWidth = NumberUtils.dpToPx(2f)
        }
    }

    private fun initBounds() {
        trackRectF.set(0f, 0f, trackWidth.toFloat(), trackHeight.toFloat())
        // The border rect is inset by the stroke width so the stroke stays within the track
        // bounds.
        trackBorderRectF.set(
            trackBorderWidth,
            trackBorderWidth,
            trackWidth - trackBorderWidth,
            trackHeight - trackBorderWidth
        )
    }

    private fun initThumbPosition() {
        // Example: 60 − 1 − 4 − 12 = 43dp for the end, and 1 + 4 + 12 = 17dp for the start.
        thumbXEnd = trackWidth.toFloat() - trackBorderWidth - thumbOffset - thumbRadius
        thumbXStart = trackBorderWidth + thumbOffset + thumbRadius
        thumbX = if (isChecked()) thumbXEnd else thumbXStart
        // The thumb is centred on the measured height, not on trackHeight.
        thumbY = (measuredHeight / 2).toFloat()
    }

    private fun initCheckPath() {
        // The check starts 8dp from the left. It runs 16/3 ≈ 5.33dp down-right, then ≈ 10.67dp
        // up-right, ending about 24dp from the left.
        val x = NumberUtils.dpToPx(8f)
        val step = checkWidth / 3f
        val res = checkWidth.toFloat() - step

        checkPath.apply {
            reset()
            moveTo(x, measuredHeight / 2f)
            rLineTo(step, step)
            rLineTo(res, -res)
        }
    }

    // A N I M A T I O N - F U N C T I O N S

    private fun updateAnimationValues(fraction: Float) {
        // Linear position: fraction 0 puts the thumb at thumbXStart and fraction 1 at thumbXEnd.
        thumbX = thumbXStart + (thumbXEnd - thumbXStart) * fraction

        // A disabled switch moves between its disabled track colours.
        trackPaint.color = argbEvaluator.evaluate(
            fraction,
            if (isEnabled) trackColorOff else trackColorDisabledOff,
            if (isEnabled) trackColorOn else trackColorDisabledOn
        ) as Int
        thumbPaint.color = argbEvaluator.evaluate(
            fraction, thumbColorOff, thumbColorOn
        ) as Int
        trackBorderPaint.color = getBorderColor()

        // The checkmark fades in as the thumb moves toward the checked side.
        checkPaint.alpha = formatAlphaValue(fraction)

        // A focused border stays opaque; otherwise it fades out as the switch becomes checked.
        val borderAlpha = if (isFocused) 1f else 1f - fraction
        trackBorderPaint.alpha = formatAlphaValue(borderAlpha)
    }

    // C O L O R - F U N C T I O N S

    private fun getTrackColor(): Int {
        return when {
            isChecked() && isEnabled -> trackColorOn
            isChecked() && !isEnabled -> trackColorDisabledOn
            !isChecked() && isEnabled -> trackColorOff
            else -> trackColorDisabledOff
        }
    }

    private fun getBorderColor(): Int {
        return when {
            // Focus takes precedence over the checked and enabled states.
            isFocused -> trackBorderColorFocused
            isChecked() && !isEnabled -> Color.TRANSPARENT
            isEnabled -> trackBorderColorOff
            else -> trackBorderColorDisabledOff
        }
    }

    private fun getThumbColor(): Int {
        return if (isChecked()) thumbColorOn else thumbColorOff
    }

    private fun getCheckColor(): Int {
        return if (isEnabled) checkColor else checkColorDisabled
    }

    // T H U M B - F U N C T I O N S

    private fun startThumbAnimation() {
        // Cancelling first makes a new run start from its newly set start value rather than
        // continuing the previous one.
        if (thumbAnimator.isRunning) {
            thumbAnimator.cancel()
        }
        thumbAnimator.start()
    }

    private fun getThumbFraction(position: Float): Float {
        return ((position - thumbXStart) / (thumbXEnd - thumbXStart)).coerceIn(0f, 1f)
    }

    private fun formatAlphaValue(value: Float): Int {
        // Clamped to 0..255; for example, 0.5 gives 127.
        return (255 * value.coerceIn(0f, 1f)).toInt()
    }
}
