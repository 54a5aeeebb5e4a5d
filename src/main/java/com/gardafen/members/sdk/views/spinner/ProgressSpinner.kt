/*
 * Draws a rotating 270-degree ring whose angle comes from an endlessly repeating animator.
 * Attaching, detaching and visibility changes start or stop the animator, and handleAnimation lets
 * owners do the same directly. Each animator frame stores the angle and redraws, and onDraw fits
 * the ring into the padded square.
 */
package com.gardafen.members.sdk.views.spinner

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import kotlin.math.min

/**
 * A loading indicator: a three-quarter ring that turns while the spinner is shown. It turns on
 * its own while attached and visible; [handleAnimation] starts or stops it explicitly.
 */
open class ProgressSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = DEFAULT_COLOR
    }
    private val arcBounds = RectF()
    private var rotationAngle = 0f

    /**
     * One full turn per ROTATION_DURATION (1000 ms), repeated without end; every frame redraws so
     * onDraw starts the arc at the new angle.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = ROTATION_DURATION
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            rotationAngle = it.animatedValue as Float
            invalidate()
        }
    }

    init {
        contentDescription = "Loading"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    /**
     * Starts the turning when [animate] is true, stops it otherwise.
     */
    fun handleAnimation(animate: Boolean) {
        if (animate) {
            // The isStarted check keeps repeated calls from restarting the turn at 0 degrees.
            if (!animator.isStarted) animator.start()
        } else {
            animator.cancel()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On attach only this view's own flag counts; later changes use isShown, which also needs
        // every ancestor to be visible.
        handleAnimation(visibility == VISIBLE)
    }

    override fun onDetachedFromWindow() {
        handleAnimation(false)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Before attach the change is ignored, and onAttachedToWindow decides then.
        if (isAttachedToWindow) handleAnimation(isShown)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2, 32 dp gives 64 px; resolveSize uses it under an open spec, caps it under
        // AT_MOST and replaces it under EXACTLY.
        val defaultSize = (DEFAULT_SIZE_DP * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            resolveSize(defaultSize, widthMeasureSpec),
            resolveSize(defaultSize, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        // Padding that leaves no room gives a size of 0 or less, and nothing is drawn.
        if (size <= 0) return
        // The ring is 1/10 of the size thick and drawn inside the view, centred.
        paint.strokeWidth = size / 10f
        // Insetting by half the stroke keeps it inside the square: size 40 gives stroke 4 and
        // bounds from 2 to 38.
        val inset = paint.strokeWidth / 2f
        // Centres the square along the longer side: width 60, height 40 and no padding give left
        // 10 and top 0.
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset)
        canvas.drawArc(arcBounds, rotationAngle, SWEEP_ANGLE, false, paint)
    }

    private companion object {
        const val DEFAULT_COLOR = Color.GRAY
        const val DEFAULT_SIZE_DP = 32
        const val SWEEP_ANGLE = 270f
        const val ROTATION_DURATION = 1000L
    }
}
