package com.gardafen.members.sdk.utils.pubnub

import android.os.Handler
import android.os.Looper
import com.gardafen.members.sdk.api.Error
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * A PubNub listener whose messages are first read through [decryptManager]. The results arrive
 * on the main thread, in the order the messages came.
 */
abstract class BaseDecryptedPubNubListener(
    private val decryptManager: MessageDecryptManager
) : BasePubNubListener() {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onMessage(message: JSONObject) {
        DECRYPT_EXECUTOR.execute {
            decryptManager.decrypt(
                message,
                { response -> mainHandler.post { onDecryptedMessageReceived(response) } },
                { error -> mainHandler.post { onDecryptionError(error) } },
            )
        }
    }

    abstract fun onDecryptedMessageReceived(response: JSONObject)

    abstract fun onDecryptionError(error: Error)

    private companion object {
        /** One thread, so decrypted messages keep their order. */
        val DECRYPT_EXECUTOR = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "live-message-decrypt").apply { isDaemon = true }
        }
    }
}
