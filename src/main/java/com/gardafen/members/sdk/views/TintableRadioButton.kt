/*
 * Turns the check box into a round radio button. Background and outline are drawn as circles
 * inscribed in the inherited border rect, and the mark becomes a filled dot at its centre. The
 * inherited check animation drives the dot's radius through an overshoot curve while the base
 * class still fades its alpha. Paint colours follow the parent's state table but read background,
 * border and active colours from the ColorManager first.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.animation.OvershootInterpolator
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.ui.dpToPx

@SuppressLint("ViewConstructor")
class TintableRadioButton(
    context: Context,
    colorManager: ColorManager,
    layout: Layout? = null
) : TintableCheckBox(
    context, colorManager, layout
) {

    /**
     * The superclass constructor has already set this through setCheckMark. This initializer runs
     * afterwards and writes the same resting value. For example, a 48 px button gives 48 × 0.255 =
     * 12.24 px.
     */
    private var checkCircleRadius: Float = restingCheckCircleRadius()
    private val interpolator = OvershootInterpolator()

    override fun setCheckPaint() {
        // Only the style is set, so stroke width, cap and join keep their Paint defaults.
        checkPaint.style = Paint.Style.FILL
    }

    override fun drawCheckedState(canvas: Canvas) {
        canvas.drawCircle(border.centerX(), border.centerY(), checkCircleRadius, checkPaint)
    }

    override fun setCheckMark() {
        checkCircleRadius = restingCheckCircleRadius()
    }

    private fun restingCheckCircleRadius(): Float {
        return size * 0.255f
    }

    override fun checkSize(): Float {
        return 24f.dpToPx()
    }

    override fun checkBorderThickness(): Float {
        return 1f.dpToPx()
    }

    override fun checkBorderRadius(): Float {
        return 4f.dpToPx()
    }

    override fun drawBorder(canvas: Canvas) {
        // The radius is half the inset rect's width, so the circle stays inside the view, and the
        // corner radius plays no part in this shape.
        canvas.drawCircle(border.centerX(), border.centerY(), border.width() / 2, borderPaint)
    }

    override fun drawBackground(canvas: Canvas) {
        canvas.drawCircle(border.centerX(), border.centerY(), border.width() / 2, backgroundPaint)
    }

    /**
     * Palette colors take priority. The fixed colors apply only when there is no manager or no
     * palette entry. The focused, unchecked, enabled branch always uses fixed colors; in the
     * others that fall to `else`, a checked button keeps its dot in the active colour.
     */
    override fun setPaintState() {
        when {
            !isFocused && isChecked && isEnabled ->
                setPaintColors(
                    getPaletteColor(PaletteValues.BACKGROUND) ?: Color.WHITE,
                    getPaletteColor(PaletteValues.ACTIVE) ?: -0xff9f04,
                    getPaletteColor(PaletteValues.ACTIVE) ?: -0xff9f04
                )
            // Both disabled rows ignore the palette and always use fixed colours.
            !isFocused && !isChecked && !isEnabled ->
                setPaintColors(
                    -0x1a1718,
                    -0x4e4c4d,
                    -0x1a1718
                )
            !isFocused && isChecked && !isEnabled ->
                setPaintColors(
                    -0x1a1718,
                    -0x4e4c4d,
                    -0x4e4c4d
                )
            isFocused && !isChecked && isEnabled ->
                setPaintColors(
                    Color.WHITE,
                    -0xff9f04,
                    Color.WHITE
                )
            !isFocused && !isChecked && isEnabled ->
                setPaintColors(
                    getPaletteColor(PaletteValues.BACKGROUND) ?: Color.WHITE,
                    getPaletteColor(PaletteValues.BORDER) ?: -0x4e4c4d,
                    getPaletteColor(PaletteValues.BACKGROUND) ?: Color.WHITE
                )

            else -> setPaintColors(
                getPaletteColor(PaletteValues.BACKGROUND) ?: Color.WHITE,
                getPaletteColor(PaletteValues.BORDER) ?: -0x4e4c4d,
                if (isChecked) getPaletteColor(PaletteValues.ACTIVE) ?: -0xff9f04
                else getPaletteColor(PaletteValues.BACKGROUND) ?: Color.WHITE
            )
        }
        invalidate()
    }

    override fun updateAnimatedValues(value: Float, fraction: Float) {
        // Can run from the superclass constructor, before interpolator is assigned.
        if (interpolator != null) {
            // For inputs from 0 to 1 the overshoot curve climbs above 1 before settling at 1. In
            // either direction, the dot briefly grows past its resting radius.
            checkCircleRadius = restingCheckCircleRadius() * interpolator.getInterpolation(fraction)
        }
        super.updateAnimatedValues(value, fraction)
    }
}
