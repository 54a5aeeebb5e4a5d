package com.gardafen.members.sdk.utils.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads images over HTTP into image views. A full http(s) URL is loaded as it is; a path such as
 * "/api/v2/images/pdf_icon.png" is loaded from the SDK's server (its server URL preference).
 * The backend client sends no session headers, so public and other URLs load alike.
 *
 * The download and decoding run on a background thread; the view and the listener are updated on
 * the main thread. When a view is given a new image before an older load ends, the older load is
 * dropped. A failed load (no server, a network error, a non-2xx answer, or a body that is not an
 * image) leaves the view as it was and calls the listener's onFailure.
 */
object ImageLoader {

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    private val executor: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "image-loader").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun loadImage(
        context: Context,
        url: String,
        target: ImageView,
        listener: OnCompleteListener?,
        isPublic: Boolean
    ) {
        val address = resolve(url)
        // The tag marks the load the view is waiting for, so a stale load never overwrites it.
        target.setTag(R.id.gardafen_image_loader_url, address ?: url)
        if (address == null) {
            Logger.TDLogE(this, "No server URL to load the image $url from")
            mainHandler.post { listener?.onFailure() }
            return
        }
        executor.execute {
            val bitmap = download(address)
            mainHandler.post {
                if (target.getTag(R.id.gardafen_image_loader_url) != address) {
                    return@post
                }
                if (bitmap != null) {
                    target.setImageBitmap(bitmap)
                    listener?.onImageLoaded(bitmap)
                } else {
                    listener?.onFailure()
                }
            }
        }
    }

    /** The full URL of [url], or null when it is a path and no server URL is set. */
    private fun resolve(url: String): String? {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        val base = GardafenSdkPreferences.getInstance().getServerUrl()
        if (base.isNullOrBlank()) {
            return null
        }
        return base.trimEnd('/') + "/" + url.trimStart('/')
    }

    private fun download(address: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(address).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "image/*")
            if (connection.responseCode !in 200..299) {
                Logger.TDLogE(this, "Image $address answered ${connection.responseCode}")
                return null
            }
            val type = connection.contentType
            if (type != null && !type.startsWith("image/")) {
                Logger.TDLogE(this, "Image $address answered $type")
                return null
            }
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            Logger.TDLogE(this, "Image $address failed: ${e.message}")
            null
        } catch (e: IllegalArgumentException) {
            Logger.TDLogE(this, "Image $address failed: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }
}
