package com.gardafen.members.sdk.utils.pubnub

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.JSON
import org.json.JSONObject

/**
 * Turns a live message, which only names what changed, into its content: it runs the room's
 * decrypt (fetch data) [action] on the backend with the message, the action's data and the
 * values of [urlRequest], and answers the backend's JSON
 * (`{"message_room_id", "messages": [...], "data": {...}}`).
 *
 * [onError] gets what went wrong outside the backend's answer (an exception).
 */
class MessageDecryptManager(
    private val action: Action,
    private val urlRequest: URLRequest,
    private val onError: (Any?) -> Unit,
) {

    /**
     * Runs the decrypt call on the calling thread (it blocks): [onDecrypted] gets the answer, or
     * [onFailure] the backend's error.
     */
    fun decrypt(message: JSONObject, onDecrypted: (JSONObject) -> Unit, onFailure: (Error) -> Unit) {
        try {
            val params = HashMap<String, Any?>(urlRequest.params)
            params.putAll(JSON.toMap(action.data))
            params[MESSAGE_KEY] = message
            val api = ApiInstance.gardafenAPI ?: return onFailure(Error(NO_BACKEND))
            val result = api.makeApiCall(GardafenAPI.HTTPMethod.POST, action.value, params, false)
            val answer = result.second
            when {
                result.first && answer is JSONObject -> onDecrypted(answer)
                answer is Error -> onFailure(answer)
                else -> onFailure(Error(NO_ANSWER))
            }
        } catch (e: Exception) {
            onError(e)
        }
    }

    companion object {
        const val MESSAGE_KEY = "message"
        private const val NO_BACKEND = "No backend is set."
        private const val NO_ANSWER = "The live message could not be read."
    }
}
