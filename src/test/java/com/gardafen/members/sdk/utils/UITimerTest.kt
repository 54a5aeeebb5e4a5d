/*
 * Checks how a CallToActionButton reacts to a "ui_timer" in its field data: a trigger type of
 * "enable", "color_change" or "enable_with_color_change" and an enable timestamp. Each test builds
 * a button with a time a few seconds ahead or minutes past and advances the test clock with
 * idleFor. shownColour renders the button into a bitmap to read the colour actually drawn. The
 * tests expect enable types to keep the button disabled until the time, colour-change types to
 * switch to the timer colour, past times to apply at once, and an unreadable timestamp to leave
 * the button as built.
 */
package com.gardafen.members.sdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.CallToActionButton
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A call-to-action button whose field data carries a "ui_timer", before and after its time. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UITimerTest : AppTestSupport() {

    /**
     * The same value as the timer's "color" string.
     */
    private val green = 0xFF2E7D32.toInt()

    private fun button(triggerType: String, at: DateTime?, timestamp: String? = null): CallToActionButton {
        val timer = JSONObject()
            .put("trigger_type", triggerType)
            .put("color", "0xFF2E7D32")
            .put("enable_timestamp", timestamp ?: DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").print(at))
        val field = Field()
        field.type = CallToActionButton.TYPE
        field.title = "Join the visit"
        // The button's own colour, which the enable-only tests expect to stay.
        field.color = "0xFF5C2D91"
        field.data["field_data"] = JSONObject().put("ui_timer", timer)
        return CallToActionButton(RuntimeEnvironment.getApplication(), field)
    }

    /** The colour the button's background shows beside its title, drawn as on a device. */
    private fun shownColour(button: CallToActionButton): Int {
        // Measuring and laying out at exactly 300x60 gives the view a size before it is drawn.
        button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        button.layout(0, 0, 300, 60)
        val bitmap = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)
        button.draw(Canvas(bitmap))
        // The pixel at (12, 30) is near the left edge and at half height, beside the title.
        return bitmap.getPixel(12, 30)
    }

    @Test
    fun enablesAndRecoloursTheButtonAtItsTime() {
        val button = button("enable_with_color_change", DateTime.now().plusSeconds(3))
        assertFalse("disabled before its time", button.isEnabled)
        assertNotEquals(green, shownColour(button))
        // 500 ms in is still before the 3-second time.
        idleFor(500)
        assertFalse(button.isEnabled)
        // 4500 ms in total is past the 3-second time.
        idleFor(4000)
        assertTrue("enabled after its time", button.isEnabled)
        assertEquals(green, shownColour(button))
    }

    @Test
    fun enableOnlyKeepsTheColour() {
        val button = button("enable", DateTime.now().plusSeconds(3))
        val colour = shownColour(button)
        assertFalse(button.isEnabled)
        idleFor(4500)
        assertTrue(button.isEnabled)
        assertEquals(colour, shownColour(button))
    }

    @Test
    fun aPastTimeRecoloursAtOnceAndKeepsTheButtonEnabled() {
        val button = button("color_change", DateTime.now().minusMinutes(5))
        assertTrue(button.isEnabled)
        assertEquals(green, shownColour(button))
    }

    @Test
    fun aPastTimeWithEnableOnlyKeepsTheColour() {
        val button = button("enable", DateTime.now().minusMinutes(5))
        assertTrue(button.isEnabled)
        assertEquals(0xFF5C2D91.toInt(), shownColour(button))
    }

    @Test
    fun anUnreadableTimeLeavesTheButtonAlone() {
        // "tomorrow" does not match the timestamp pattern.
        val button = button("enable_with_color_change", null, timestamp = "tomorrow")
        assertTrue(button.isEnabled)
        assertNotEquals(green, shownColour(button))
    }
}
