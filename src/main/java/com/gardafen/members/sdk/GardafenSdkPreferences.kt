/*
 * Process-wide singleton that wraps SharedPreferences with typed getters and setters. It covers
 * permission flags, init state, deep link params, polling settings, consult tracking, screen
 * retrieval times, lockout and the server address. setSharedPreferences must be called first:
 * until then every getter returns its default and every setter silently does nothing. Each write
 * goes through one cached Editor and commits synchronously. Unless a getter passes its own
 * default, missing values read as false for booleans, "" for strings and -1 for numbers.
 */
package com.gardafen.members.sdk

import android.content.SharedPreferences

class GardafenSdkPreferences {

    companion object {
        // Constants
        private const val POLLING_CONFIG_FOREGROUND_INTERVAL_DEFAULT = 20
        private const val POLLING_CONFIG_BACKGROUND_INTERVAL_DEFAULT = 40
        private const val POLLING_MAX_TIME_DEFAULT = 120
        private const val POLLING_FAILURE_COEFFICIENT_DEFAULT = 3f

        private const val PREF_LOCATION_ALLOWED = "pref_location_allowed"
        private const val PREF_MONITORING_LOCATION_ENABLED = "pref_monitoring_location_enabled"
        private const val PREF_CALENDAR_ACCESS_ALLOWED = "pref_calendar_allowed"
        private const val PREF_APP_INIT_STATUS = "pref_app_init_status"
        private const val PREF_APP_INIT_LOCALE = "pref_app_init_locale"
        private const val PREF_APP_INIT_TIMESTAMP = "pref_app_init_timestamp"
        private const val PREF_DEEP_LINK_PARAMS = "pref_deep_link_params"
        private const val PREF_DEMO_MODE_ENABLED = "demo_mode_enabled"
        private const val PREF_POLLING_CONFIG_FOREGROUND_DELAY =
            "pref_polling_config_foreground_delay"
        private const val PREF_POLLING_CONFIG_BACKGROUND_DELAY =
            "pref_polling_config_background_delay"
        private const val PREF_POLLING_CONFIG_FAILURE_COEFF =
            "pref_polling_config_failure_coeff"
        private const val PREF_POLLING_MAX_TIME = "pref_polling_max_time"
        private const val PREF_WAITING_ROOM_POLLING_START =
            "pref_waiting_room_polling_start"
        private const val PREF_LAST_OPENED_CONSULT_ID = "pref_consult_id"
        private const val PREF_LAST_PROCESSED_CONSULT_STATUS = "pref_consult_status"
        private const val PREF_ALERT_VIEW = "pref_alert_view"
        private const val PREF_LAST_SCREENS_RETRIEVAL = "pref_last_screens_retrieval"
        private const val PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL = "pref_last_screens_logged_in__retrieval"
        private const val PREF_APP_LOCKOUT = "pref_app_lockout"
        private const val PREF_SERVER = "pref_server"

        @Volatile
        private var instance: GardafenSdkPreferences? = null

        fun getInstance(): GardafenSdkPreferences {
            return instance ?: synchronized(this) {
                instance ?: GardafenSdkPreferences().also { instance = it }
            }
        }
    }

    /**
     * Both fields are null until setSharedPreferences runs, which is why every read and write
     * below goes through a safe call.
     */
    private var sharedPreferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    // Location
    fun isLocationAllowed(): Boolean = getBoolean(PREF_LOCATION_ALLOWED)
    fun setLocationAllowed(locationAllowed: Boolean) {
        putBoolean(PREF_LOCATION_ALLOWED, locationAllowed)
    }

    // Monitoring Location
    fun isMonitoringLocationEnabled(): Boolean = getBoolean(PREF_MONITORING_LOCATION_ENABLED)
    fun setMonitoringLocationEnabled(value: Boolean) {
        putBoolean(PREF_MONITORING_LOCATION_ENABLED, value)
    }

    // Calendar
    fun isCalendarAccessAllowed(): Boolean = getBoolean(PREF_CALENDAR_ACCESS_ALLOWED)
    fun setCalendarAccessAllowed(allowed: Boolean) {
        putBoolean(PREF_CALENDAR_ACCESS_ALLOWED, allowed)
    }

    // App Initialization
    fun isAppInited(): Boolean = getBoolean(PREF_APP_INIT_STATUS)
    fun setAppInited(inited: Boolean) {
        putBoolean(PREF_APP_INIT_STATUS, inited)
    }

    fun getAppInitLocale(): String = getString(PREF_APP_INIT_LOCALE) ?: ""
    fun setAppInitLocale(locale: String) {
        putString(PREF_APP_INIT_LOCALE, locale)
    }

    /**
     * Reads -1 when never set, or when no SharedPreferences is attached yet.
     */
    fun getAppInitTimestamp(): Long = getLong(PREF_APP_INIT_TIMESTAMP)
    fun setAppInitTimestamp(timestamp: Long) {
        putLong(PREF_APP_INIT_TIMESTAMP, timestamp)
    }

    // Deep Link
    fun getDeepLinkParams(): String? = getString(PREF_DEEP_LINK_PARAMS, null)
    fun setDeepLinkParams(value: String?) {
        putString(PREF_DEEP_LINK_PARAMS, value)
    }

    // Demo Mode
    fun isDemoModeEnabled(): Boolean = getBoolean(PREF_DEMO_MODE_ENABLED)
    fun setDemoModeEnabled(value: Boolean) {
        putBoolean(PREF_DEMO_MODE_ENABLED, value)
    }

    // Screens Retrieval
    fun getLastScreenRetrievalTimestamp(): Long = getLong(PREF_LAST_SCREENS_RETRIEVAL)
    fun setLastScreenRetrievalTimestamp(value: Long) {
        putLong(PREF_LAST_SCREENS_RETRIEVAL, value)
    }
    /**
     * Tracked separately from the other screen retrieval timestamp; both read -1 until first
     * written.
     */
    fun getLastScreenLoggedInRetrievalTimestamp(): Long = getLong(PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL)
    fun setLastScreenLoggedInRetrievalTimestamp(value: Long) {
        putLong(PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL, value)
    }

    // Polling Config
    fun getPollingConfigForegroundDelaySeconds(): Int =
        getInt(PREF_POLLING_CONFIG_FOREGROUND_DELAY, POLLING_CONFIG_FOREGROUND_INTERVAL_DEFAULT)

    fun setPollingConfigForegroundDelaySeconds(value: Int) {
        putInt(PREF_POLLING_CONFIG_FOREGROUND_DELAY, value)
    }

    fun getPollingConfigBackgroundDelaySeconds(): Int =
        getInt(PREF_POLLING_CONFIG_BACKGROUND_DELAY, POLLING_CONFIG_BACKGROUND_INTERVAL_DEFAULT)

    fun setPollingConfigBackgroundDelaySeconds(value: Int) {
        putInt(PREF_POLLING_CONFIG_BACKGROUND_DELAY, value)
    }

    fun getPollingConfigFailureCoef(): Float =
        getFloat(PREF_POLLING_CONFIG_FAILURE_COEFF, POLLING_FAILURE_COEFFICIENT_DEFAULT)

    fun setPollingConfigFailureCoef(value: Float) {
        putFloat(PREF_POLLING_CONFIG_FAILURE_COEFF, value)
    }

    fun getPollingMaxTimeMinutes(): Int =
        getInt(PREF_POLLING_MAX_TIME, POLLING_MAX_TIME_DEFAULT)

    fun setPollingMaxTimeMinutes(value: Int) {
        putInt(PREF_POLLING_MAX_TIME, value)
    }

    // Consult
    fun getLastOpenedConsultId(): Long = getLong(PREF_LAST_OPENED_CONSULT_ID)
    fun setLastOpenedConsultId(value: Long) {
        putLong(PREF_LAST_OPENED_CONSULT_ID, value)
    }

    fun getLastProcessedConsultStatus(): String =
        getString(PREF_LAST_PROCESSED_CONSULT_STATUS) ?: ""

    fun setLastProcessedConsultStatus(value: String) {
        putString(PREF_LAST_PROCESSED_CONSULT_STATUS, value)
    }

    // Polling
    fun getWaitingRoomPollingStartTimestamp(): Long =
        getLong(PREF_WAITING_ROOM_POLLING_START, 0L)

    fun setWaitingRoomPollingStartTimestamp(value: Long) {
        putLong(PREF_WAITING_ROOM_POLLING_START, value)
    }

    // Alert View
    fun getSiAlertViewVisible(): Boolean = getBoolean(PREF_ALERT_VIEW)
    fun setSiAlertViewVisible(value: Boolean) {
        putBoolean(PREF_ALERT_VIEW, value)
    }

    // App Lockout
    fun getAppLockOutTimestamp(): Long = getLong(PREF_APP_LOCKOUT)
    fun setAppLockOutTimestamp(value: Long) {
        putLong(PREF_APP_LOCKOUT, value)
    }

    // Server
    fun getServerUrl(): String? = getString(PREF_SERVER, null)
    fun setServerUrl(value: String?) {
        putString(PREF_SERVER, value)
    }

    // Shared Preferences helper
    fun setSharedPreferences(sp: SharedPreferences) {
        // The instance and editor are swapped only for a different SharedPreferences. Passing the
        // same one again keeps the existing editor.
        if (sharedPreferences == null || sharedPreferences != sp) {
            sharedPreferences = sp
            prefsEditor = sp.edit()
        }
    }

    /**
     * Two layers of default: SharedPreferences returns defaultValue for a missing key, and the
     * elvis covers a missing SharedPreferences. For example, getPollingMaxTimeMinutes gives 120
     * before attach, still 120 after attach with the key unset, and 30 once 30 is stored.
     */
    private fun getString(key: String, defaultValue: String? = ""): String? =
        sharedPreferences?.getString(key, defaultValue) ?: defaultValue

    private fun getInt(key: String, defaultValue: Int = -1): Int =
        sharedPreferences?.getInt(key, defaultValue) ?: defaultValue

    private fun getLong(key: String, defaultValue: Long = -1): Long =
        sharedPreferences?.getLong(key, defaultValue) ?: defaultValue

    private fun getFloat(key: String, defaultValue: Float = -1f): Float =
        sharedPreferences?.getFloat(key, defaultValue) ?: defaultValue

    private fun getBoolean(key: String, defaultValue: Boolean = false): Boolean =
        sharedPreferences?.getBoolean(key, defaultValue) ?: defaultValue

    /**
     * commit writes to disk on the calling thread before returning, and its Boolean result is
     * dropped. Since each put commits at once, the shared editor never holds pending changes
     * between calls.
     */
    private fun putString(key: String, value: String?) {
        prefsEditor?.putString(key, value)
            ?.commit()
    }

    private fun putInt(key: String, value: Int) {
        prefsEditor?.putInt(key, value)
            ?.commit()
    }

    private fun putLong(key: String, value: Long) {
        prefsEditor?.putLong(key, value)
            ?.commit()
    }

    private fun putFloat(key: String, value: Float) {
        prefsEditor?.putFloat(key, value)
            ?.commit()
    }

    private fun putBoolean(key: String, value: Boolean) {
        prefsEditor?.putBoolean(key, value)
            ?.commit()
    }
}
