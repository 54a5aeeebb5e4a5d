/*
 * Reads a decryption action and client settings out of a screen's data, and keeps one process-wide
 * PubNub client subscribed to the channel named in those settings. The two `obtain` methods turn
 * raw screen data into typed values through `resolveValue`. `init` compares the incoming settings
 * with the stored ones and swaps the client only when they differ. Both fields are shared by every
 * caller. Listeners reach only the client that exists when `addListener` runs, so `init` must come
 * first.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNReconnectionPolicy
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.pubnub.PubNubSettings
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.TDLogE
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

object PubNubHelper {
    private const val WEB_SOCKET_DATA_KEY = "websocket_data"
    private const val FETCH_DATA_ACTION_KEY = "fetch_data_action"
    private const val WEB_SOCKET_AUTH_KEY = "websocket_auth"

    private var pubNubSettings: PubNubSettings? = null
    private var pubNub: PubNub? = null

    @JvmStatic
    fun obtainDecryptionAction(screen: Screen, legacyActionKey: String): Action? {
        // The nested `fetch_data_action` under `websocket_data` wins. The legacy key is read when
        // `websocket_data` is absent, fails to resolve, or lacks that nested object.
        val fetchDataActionJObj =
            resolveValue<JSONObject>(Misc.screenDataObject(screen, WEB_SOCKET_DATA_KEY))
                ?.optJSONObject(FETCH_DATA_ACTION_KEY)
                ?: resolveValue<JSONObject>(Misc.screenDataObject(screen, legacyActionKey))

        return fetchDataActionJObj?.let(ScreenParser::parseAction)
    }

    @JvmStatic
    fun obtainPubNubSettings(screen: Screen): PubNubSettings? {
        return resolveValue<JSONObject>(Misc.screenDataObject(screen, WEB_SOCKET_AUTH_KEY))
            ?.let(PubNubSettings.Factory::fromJson)
    }

    /**
     * @throws NullPointerException if [pubNubSettings] are null
     * @param pubNubSettings - PubNub settings obtained from [obtainPubNubSettings]
     */
    @JvmStatic
    fun init(pubNubSettings: PubNubSettings) {
        // When `Misc.doesHavePubNub` reports false, this logs and returns before any state is read
        // or changed.
        if (!Misc.doesHavePubNub()) {
            return TDLogE(message = "PubNub library is NOT in the classpath")
        }

        // Equal settings keep the current client and subscription untouched. Otherwise the old
        // channel is left and the old client destroyed before a new client replaces it.
        if (this.pubNubSettings != pubNubSettings) {
            // Cleanup runs only when both the old settings and the old client are non-null, so the
            // first call skips straight to creation.
            this.pubNubSettings?.let { settings ->
                pubNub?.let { pubNub ->
                    unsubscribeChannel(pubNub, settings.channel)
                    pubNub.destroy()
                }
            }

            // The settings are stored before the client is built, so the next equality check
            // compares against these settings.
            this.pubNubSettings = pubNubSettings
            pubNub = createPubNub(pubNubSettings)
        }
    }

    /**
     * This is a no-op before `init`. A client created by a later `init` does not carry listeners
     * added to the old one.
     */
    @JvmStatic
    fun addListener(basePubNubListener: BasePubNubListener) {
        this.pubNub?.addListener(basePubNubListener)
    }

    @JvmStatic
    fun removeListener(basePubNubListener: BasePubNubListener) {
        this.pubNub?.removeListener(basePubNubListener)
    }

    private fun createPubNub(pubNubSettings: PubNubSettings): PubNub {
        // The client subscribes as soon as it is built, so `init` needs no separate subscribe
        // step.
        return PubNub(createPNConfiguration(pubNubSettings)).apply {
            subscribeChannel(this, pubNubSettings.channel)
        }
    }

    private fun createPNConfiguration(pubNubSettings: PubNubSettings): PNConfiguration {
        return PNConfiguration(pubNubSettings.channel).apply {
            setAuthKey(pubNubSettings.authKey)
            setSubscribeKey(pubNubSettings.subscriberKey)
            // After a dropped connection the client retries using the library's linear policy.
            setReconnectionPolicy(PNReconnectionPolicy.LINEAR)
            // The origin is set only when present; otherwise the library default applies.
            pubNubSettings.origin?.let { setOrigin(it) }
            setSecure(pubNubSettings.secure)
        }
    }

    private fun subscribeChannel(pubNub: PubNub, channel: String) {
        // This guard skips a second subscribe request for a channel the client already lists.
        if (channel in pubNub.subscribedChannels) return

        pubNub.subscribe().channels(listOf(channel)).execute()
    }

    private fun unsubscribeChannel(pubNub: PubNub, channel: String) {
        // The unsubscribe request is sent only for a channel the client actually lists.
        if (channel !in pubNub.subscribedChannels) return

        pubNub.unsubscribe().channels(listOf(channel)).execute()
    }

    /**
     * Deserializes a [JSONObject] value with the registered [JsonDeserializable] for [T],
     * falling back to a plain cast of [value].
     */
    private inline fun <reified T : Any> resolveValue(value: Any?): T? {
        // A non-JSON value is only cast; for example, a string requested as `String` comes back as
        // is.
        if (value !is JSONObject) return value as? T

        val container = JsonDeserializableContainer
        val deserializable = runCatching {
            // The lookup is keyed by the requested class. A missing entry or a failed cast is
            // thrown here, logged in `onFailure`, and turned into a null deserializer.
            val found = container.jsonDeserializableMap[T::class]
                ?: throw IllegalStateException(
                    "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap",
                )
            @Suppress("UNCHECKED_CAST")
            found as? JsonDeserializable<T>
                ?: throw IllegalStateException("Deserializable [${found::class}] can not be cast to [${T::class}]")
        }.onFailure { container.TDLogE(it.message) }.getOrNull()

        // With no deserializer, or a null result from it, the raw object is cast instead. A
        // `JSONObject` requested as `JSONObject` therefore still comes back.
        return deserializable?.fromJsonOrNull(value) ?: value as? T
    }
}
