package com.gardafen.members.sdk.utils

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

/** A call-to-action button whose field data carries a "ui_timer", before and after its time. */
@RunWith(RobolectricTestRunner::class)
class UITimerTest : AppTestSupport() {

    private val green = 0xFF2E7D32.toInt()

    private fun button(triggerType: String, at: DateTime?, timestamp: String? = null): CallToActionButton {
        val timer = JSONObject()
            .put("trigger_type", triggerType)
            .put("color", "0xFF2E7D32")
            .put("enable_timestamp", timestamp ?: DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").print(at))
        val field = Field()
        field.type = CallToActionButton.TYPE
        field.title = "Join the visit"
        field.color = "0xFF5C2D91"
        field.data["field_data"] = JSONObject().put("ui_timer", timer)
        return CallToActionButton(RuntimeEnvironment.getApplication(), field)
    }

    @Test
    fun enablesAndRecoloursTheButtonAtItsTime() {
        val button = button("enable_with_color_change", DateTime.now().plusSeconds(3))
        assertFalse("disabled before its time", button.isEnabled)
        assertNotEquals(green, button.buttonColor)
        idleFor(500)
        assertFalse(button.isEnabled)
        idleFor(4000)
        assertTrue("enabled after its time", button.isEnabled)
        assertEquals(green, button.buttonColor)
    }

    @Test
    fun enableOnlyKeepsTheColour() {
        val button = button("enable", DateTime.now().plusSeconds(3))
        val colour = button.buttonColor
        assertFalse(button.isEnabled)
        idleFor(4500)
        assertTrue(button.isEnabled)
        assertEquals(colour, button.buttonColor)
    }

    @Test
    fun aPastTimeRecoloursAtOnceAndKeepsTheButtonEnabled() {
        val button = button("color_change", DateTime.now().minusMinutes(5))
        assertTrue(button.isEnabled)
        assertEquals(green, button.buttonColor)
    }

    @Test
    fun aPastTimeWithEnableOnlyKeepsTheColour() {
        val button = button("enable", DateTime.now().minusMinutes(5))
        assertTrue(button.isEnabled)
        assertEquals(0xFF5C2D91.toInt(), button.buttonColor)
    }

    @Test
    fun anUnreadableTimeLeavesTheButtonAlone() {
        val button = button("enable_with_color_change", null, timestamp = "tomorrow")
        assertTrue(button.isEnabled)
        assertNotEquals(green, button.buttonColor)
    }
}
