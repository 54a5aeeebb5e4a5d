package com.gardafen.members.sdk.utils.pubnub

import com.gardafen.members.sdk.utils.TDLogE
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import org.json.JSONException
import org.json.JSONObject

/**
 * A PubNub listener that hands each message published on a subscribed channel to [onMessage] as a
 * JSON object. Runs on PubNub's own thread. Messages that are not JSON objects are logged and
 * dropped.
 */
abstract class BasePubNubListener : SubscribeCallback.BaseSubscribeCallback() {

    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        val payload = pnMessageResult.message
        val json = try {
            // A message sent as a JSON text (a string holding an object) is read as that object.
            if (payload.isJsonPrimitive && payload.asJsonPrimitive.isString) {
                JSONObject(payload.asString)
            } else {
                JSONObject(payload.toString())
            }
        } catch (e: JSONException) {
            TDLogE("Live message is not a JSON object: ${e.message}")
            return
        }
        onMessage(json)
    }

    abstract fun onMessage(message: JSONObject)
}
