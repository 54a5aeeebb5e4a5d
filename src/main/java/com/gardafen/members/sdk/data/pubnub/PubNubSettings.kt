package com.gardafen.members.sdk.data.pubnub

import org.json.JSONObject

/**
 * How to reach the live-message service, from the room's "websocket_auth" screen data:
 * `{"channel": "...", "auth_key": "...", "subscribe_key": "...", "origin": "host:port",
 *   "secure": true}`. [origin] is the service's host (and port); null keeps the client's own.
 * Compared by value: equal settings keep the current client.
 */
data class PubNubSettings(
    val channel: String,
    val authKey: String?,
    val subscriberKey: String?,
    val origin: String?,
    val secure: Boolean,
) {
    companion object Factory {
        /** Null when the data names no channel. */
        @JvmStatic
        fun fromJson(json: JSONObject): PubNubSettings? {
            val channel = json.optString("channel").takeIf { it.isNotEmpty() } ?: return null
            return PubNubSettings(
                channel = channel,
                authKey = json.text("auth_key"),
                subscriberKey = json.text("subscribe_key") ?: json.text("subscriber_key"),
                origin = json.text("origin"),
                secure = json.optBoolean("secure", true),
            )
        }

        private fun JSONObject.text(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
    }
}
