/*
 * Checks GardafenSdkPreferences in two phases: before any SharedPreferences is attached, writes
 * are dropped and getters give defaults; after one is attached, the same defaults hold until
 * values are written and read back.
 */
package com.gardafen.members.sdk

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GardafenSdkPreferencesTest {

    @Test
    fun defaultsHoldBeforeAndAfterSharedPreferencesAndValuesReadBack() {
        val preferences = GardafenSdkPreferences()
        // No SharedPreferences is attached yet, so this write does not stick and the next getter
        // still gives null.
        preferences.setServerUrl("http://ignored")
        assertNull(preferences.getServerUrl())
        assertEquals(120, preferences.getPollingMaxTimeMinutes())
        assertEquals(-1L, preferences.getLastOpenedConsultId())

        val context = RuntimeEnvironment.getApplication()
        // Robolectric's application supplies a real SharedPreferences file named test, and the
        // defaults must still hold on it before anything is written.
        preferences.setSharedPreferences(context.getSharedPreferences("test", Context.MODE_PRIVATE))
        assertNull(preferences.getServerUrl())
        assertEquals(20, preferences.getPollingConfigForegroundDelaySeconds())
        assertEquals(3f, preferences.getPollingConfigFailureCoef())
        assertFalse(preferences.isLocationAllowed())
        assertEquals("", preferences.getAppInitLocale())

        preferences.setServerUrl("http://127.0.0.1:8080/")
        preferences.setLocationAllowed(true)
        preferences.setPollingMaxTimeMinutes(30)
        assertEquals("http://127.0.0.1:8080/", preferences.getServerUrl())
        assertTrue(preferences.isLocationAllowed())
        assertEquals(30, preferences.getPollingMaxTimeMinutes())

        // Writing null clears the stored URL instead of keeping the last value.
        preferences.setServerUrl(null)
        assertNull(preferences.getServerUrl())
    }
}
