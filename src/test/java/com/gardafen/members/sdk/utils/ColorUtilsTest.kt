/*
 * Checks ColorUtils.colorForColorString and the alpha and blend helpers. The expected rules are:
 * fixed names map to resource colours or constants, "0x" strings of six or eight hex digits become
 * ARGB with FF alpha when six are given, and anything else falls back to the light blue resource
 * colour. Brand colours set on ApiInstance replace some names, so tearDown clears them: they are
 * shared state that would leak into later tests. The last test draws
 * AnimationViewStateListDrawable at each animation step and compares the pixel with an
 * ArgbEvaluator blend.
 */
package com.gardafen.members.sdk.utils

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * J27: colour strings become colours by ColorUtils' rules.
 */
@RunWith(RobolectricTestRunner::class)
class ColorUtilsTest {

    private lateinit var context: Context
    /**
     * Read in setUp because the resource lookup needs the application context.
     */
    private var lightBlue = 0

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        lightBlue = context.getColor(R.color.lightBlueColor)
    }

    @After
    fun tearDown() {
        ApiInstance.primaryColor = null
        ApiInstance.tertiaryColor = null
        ApiInstance.errorColor = null
        ApiInstance.errorTextColor = null
    }

    private fun color(s: String?) = ColorUtils.colorForColorString(context, s)

    @Test
    fun namesAndHexStringsBecomeColours() {
        assertEquals(context.getColor(R.color.secondaryGrayColor), color("gray"))
        assertEquals(Color.WHITE, color("white"))
        assertEquals(0x33FFFFFF, color("semiTransparentWhite"))
        assertEquals(context.getColor(R.color.brandPurpleColor), color("purple"))
        // Six digits get full alpha: "0x112233" becomes 0xFF112233.
        assertEquals(0xFF112233.toInt(), color("0x112233"))
        // Eight digits keep their own alpha, here 0x80.
        assertEquals(0x80112233.toInt(), color("0x80112233"))
    }

    @Test
    fun unknownEmptyAndBadHexStringsGiveLightBlue() {
        assertEquals(lightBlue, color(null))
        assertEquals(lightBlue, color(""))
        assertEquals(lightBlue, color("no such colour"))
        // Named matches are case-sensitive, except yellow, cyan and orange.
        assertEquals(lightBlue, color("Gray"))
        assertEquals(Color.YELLOW, color("YELLOW"))
        assertEquals(0xFFFFB600.toInt(), color("Orange"))
        // Hex needs "0x"; a "#" string is no colour string, and a wrong length falls back.
        assertEquals(lightBlue, color("#112233"))
        // Four digits are neither six nor eight, so the string falls back.
        assertEquals(lightBlue, color("0x1122"))
        assertEquals(lightBlue, color("0xGG1122"))
    }

    @Test
    fun brandColoursSetOnApiInstanceOverrideTheResources() {
        // primaryColor, tertiaryColor and errorColor take Long values here, while errorTextColor
        // takes an Int.
        ApiInstance.primaryColor = 0xFF010203
        ApiInstance.tertiaryColor = 0xFF040506
        ApiInstance.errorColor = 0xFF070809
        ApiInstance.errorTextColor = 0xFF0A0B0C.toInt()

        assertEquals(0xFF010203.toInt(), color("primary"))
        // "purple" follows the primary brand colour too, not only "primary".
        assertEquals(0xFF010203.toInt(), color("purple"))
        assertEquals(0xFF040506.toInt(), color("lightBlue"))
        assertEquals(0xFF070809.toInt(), color("error"))
        assertEquals(0xFF0A0B0C.toInt(), color("errorText"))
        // The light blue fallback for unknown strings stays the resource colour.
        assertEquals(lightBlue, color("unknown"))
    }

    @Test
    fun alphaAndBlendHelpers() {
        assertEquals(0xFF000000.toInt(), ColorUtils.transparentColor(Color.BLACK, 0f))
        // A fraction of 0.5 gives alpha 0x7F, since 255 * 0.5 = 127.5 is truncated to 127, while a
        // fraction of 0 leaves the colour opaque.
        assertEquals(0x7F000000, ColorUtils.transparentColor(Color.BLACK, 0.5f))
        assertEquals(Color.WHITE, ColorUtils.blendColor(Color.BLACK, Color.WHITE, 1f))
        // 255 * 0.35 = 89.25 is truncated to 89, which is 0x59.
        assertEquals(0x59000000, withAlpha(Color.BLACK, .35f))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPressDrawsTheBlendOfEachAnimationStep() {
        // A 10x10 bitmap is enough to sample the centre pixel the drawable paints.
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val drawn = ArrayList<Int>()
        val blends = ArrayList<Any>()
        val drawable = AnimationViewStateListDrawable()
        drawable.addColorState(AnimationViewStateListDrawable.State.DEFAULT, AnimationViewStateListDrawable.ViewState(Color.BLACK))
        drawable.addColorState(AnimationViewStateListDrawable.State.PRESSED, AnimationViewStateListDrawable.ViewState(Color.WHITE))
        drawable.setOnAnimationUpdateListener(object : AnimationViewStateListDrawable.OnAnimationUpdateListener {
            override fun onUpdate(state: AnimationViewStateListDrawable.State, fraction: Float) {
                // Only the pressed-state animation is sampled; updates for other states are
                // skipped.
                if (state != AnimationViewStateListDrawable.State.PRESSED) return
                drawable.draw(Canvas(bitmap))
                drawn += bitmap.getPixel(5, 5)
                // The expected colour is the black-to-white blend for the same fraction the
                // drawable reported.
                blends += ArgbEvaluator().evaluate(fraction, Color.BLACK, Color.WHITE)
            }
        })
        drawable.setBounds(0, 0, 10, 10)
        // Setting enabled first puts the drawable in its default state, so the following pressed
        // state animates from black to white.
        drawable.state = intArrayOf(android.R.attr.state_enabled)
        drawable.state = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed)
        // Advancing the main looper by the full duration lets every animation frame run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AnimationViewStateListDrawable.ANIMATION_DURATION))

        // More than two samples shows the press goes through intermediate steps rather than
        // jumping to white.
        assertTrue("the press animates", drawn.size > 2)
        assertEquals(blends, drawn)
    }
}
