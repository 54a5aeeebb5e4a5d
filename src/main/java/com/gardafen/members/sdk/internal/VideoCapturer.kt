/*
 * Feeds frames from a camera2 device into the OpenTok BaseVideoCapturer by reading YUV images
 * through an ImageReader on a dedicated handler thread. Construction registers a display listener
 * and opens a camera at once. The open then proceeds asynchronously through the camera state
 * callback, handleCameraOpenResult, startCaptureSession and the session state callback, which sets
 * isCapturingStarted and starts a repeating request. Each image is rotated using the sensor
 * orientation and the display rotation kept current by the listener, then handed to
 * provideBufferFramePlanar. Stopping runs stored close runnables for the session and device before
 * releasing the reader, and a camera swap always stops the current camera before opening the next.
 */
package com.gardafen.members.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.util.SparseIntArray
import android.view.Display
import android.view.Surface
import androidx.core.content.ContextCompat
import com.opentok.android.BaseVideoCapturer
import java.util.Collections
import java.util.Objects
import kotlin.math.abs

internal class VideoCapturer(context: Context) :
    BaseVideoCapturer(), BaseVideoCapturer.CaptureSwitch {
    private val displayManager: DisplayManager = checkNotNull(
        ContextCompat.getSystemService(
            context,
            DisplayManager::class.java
        )
    ) { "No system service found for type ${DisplayManager::class}" }
    /**
     * Display id 0 is the default display; its rotation is sampled here and refreshed later by
     * displayListener.
     */
    private val display: Display = displayManager.getDisplay(0)
    private val displayId: Int = display.displayId
    /**
     * Written by the display listener and read by the frame observer on the camera thread for
     * every frame.
     */
    private var displayOrientation: Int = obtainDisplayOrientation(display)
    private val cameraManager: CameraManager = checkNotNull(
        ContextCompat.getSystemService(
            context,
            CameraManager::class.java
        )
    ) { "No system service found for type ${CameraManager::class}" }
    /**
     * The thread is started during construction so that cameraHandler can be built from its
     * looper. Camera, session and image callbacks all run on that thread.
     */
    private val cameraThread =
        HandlerThread(CAMERA_THREAD_NAME).apply {
            start()
        }
    private val cameraHandler = Handler(cameraThread.looper)
    /**
     * Set after each successful open and cleared by stopCurrentCamera. While it is null,
     * isFrontFacing reports false and the sensor orientation reads as 0.
     */
    private var cameraCharacteristics: CameraInfoCache? = null

    private val displayListener: OnDisplayChangedListener =
        object : OnDisplayChangedListener {
            override fun onDisplayChanged(changedDisplayId: Int) {
                // Only the display captured at construction is tracked; rotation changes on other
                // displays are ignored.
                if (changedDisplayId == displayId) {
                    displayOrientation =
                        obtainDisplayOrientation(display)
                }
            }
        }

    private var currentCameraId: String? = null
    private var cameraSize: Size? = null
    private var isCapturingStarted: Boolean = false
    /**
     * Set once a session is configured; stopCurrentCamera runs and clears it, so a second stop
     * without a new session does nothing.
     */
    private var closeCaptureSessionCallback: Runnable? = null
    /**
     * Set in onOpened, so the device can be closed even if session setup has not finished.
     */
    private var closeCameraCallback: Runnable? = null
    private var imageReader: ImageReader? = null
    /**
     * Starts as front, may be overwritten by selectFirstCamera, and is toggled between front and
     * back by getNextCameraId.
     */
    private var lensFacing = CameraCharacteristics.LENS_FACING_FRONT

    init {
        displayManager.registerDisplayListener(displayListener, null)
        // selectFirstCamera returns null when listing fails or no camera exists, and
        // initOpenCamera then falls back to id "0".
        initOpenCamera(selectFirstCamera())
    }

    /**
     * Maps Surface.ROTATION_* constants to degrees, e.g. ROTATION_90 gives 90.
     */
    private fun obtainDisplayOrientation(display: Display) = rotationTable.get(display.rotation)

    private fun initOpenCamera(initCameraId: String?) {
        if (initCameraId != null) {
            openCamera(initCameraId)
        } else {
            openCamera(DEFAULT_CAMERA_ID.toString())
        }
    }

    /**
     * A failed open, or any exception while reading characteristics or starting the session, is
     * dropped, so no capture session is created and isCapturingStarted stays false. A camera that
     * opened is closed again.
     */
    private fun handleCameraOpenResult(result: Result<CameraDevice>) {
        if (result.isSuccess) {
            val cameraDevice = result.getOrThrow()
            try {
                val cameraId = cameraDevice.id
                // The id is stored before anything that can throw, so onResume and getCameraIndex
                // still see it if the later steps fail.
                currentCameraId = cameraId
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                cameraCharacteristics = CameraInfoCache(characteristics)
                startCaptureSession(cameraDevice, cameraId)
            } catch (exception: Exception) {
                cameraDevice.close()
            }
        }
    }

    private fun startCaptureSession(cameraDevice: CameraDevice, cameraId: String) {
        val imageReader = createImageReader(cameraId)
        this.imageReader = imageReader
        // getCaptureSettings reports this size, which is the reader's actual size rather than the
        // requested 1280x720.
        cameraSize = Size(imageReader.width, imageReader.height)
        // The front-facing flag is captured when the listener is created and stays fixed for the
        // life of this reader.
        imageReader.setOnImageAvailableListener(
            createFrameObserver(isFrontFacing()),
            cameraHandler
        )
        createCaptureSession(cameraDevice, imageReader.surface, cameraHandler) { result ->
            handleCreateCaptureSessionResult(result, cameraDevice, imageReader.surface)
        }
    }

    private fun isFrontFacing() = cameraCharacteristics?.isFrontFacing == true

    private fun handleCreateCaptureSessionResult(
        result: Result<CameraCaptureSession>,
        cameraDevice: CameraDevice,
        target: Surface
    ) {
        if (result.isSuccess) {
            val session = result.getOrThrow()
            // True only after the session is configured; it is reset by the close runnable,
            // onDisconnected and onError.
            isCapturingStarted = true
            closeCaptureSessionCallback = createCloseCaptureSessionRunnable(session)
            session.setRepeatingRequest(
                createCaptureRequest(
                    cameraDevice,
                    target,
                    selectCameraFpsRange(cameraDevice.id)
                ),
                null,
                cameraHandler
            )
        }
    }

    private fun createCloseCaptureSessionRunnable(captureSession: CameraCaptureSession) = Runnable {
        // Exceptions from stopRepeating are swallowed so that close and the state reset below
        // still run.
        try {
            captureSession.stopRepeating()
        } catch (e: CameraAccessException) {
        } catch (e: IllegalArgumentException) {
        }
        captureSession.close()
        isCapturingStarted = false
        closeCaptureSessionCallback = null
    }

    private fun createCaptureRequest(
        cameraDevice: CameraDevice,
        target: Surface,
        camFps: Range<Int>?
    ) =
        if (isFrontFacing()) {
            // Front cameras use the preview template with face-priority scene mode; other cameras
            // use the record template. Both requests use continuous-picture autofocus and the same
            // FPS range.
            createFrontCameraCaptureRequest(cameraDevice, target, camFps)
        } else {
            createCaptureRequestForNonFrontCamera(cameraDevice, target, camFps)
        }.build()

    private fun createCaptureRequestForNonFrontCamera(
        cameraDevice: CameraDevice,
        target: Surface,
        camFps: Range<Int>?
    ) = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).also {
        it.addTarget(target)
        it.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, camFps)
        it.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
    }

    private fun createFrontCameraCaptureRequest(
        cameraDevice: CameraDevice,
        target: Surface,
        camFps: Range<Int>?
    ) = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).also {
        it.addTarget(target)
        it.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, camFps)
        // Camera2 applies CONTROL_SCENE_MODE only when CONTROL_MODE is USE_SCENE_MODE, so both
        // keys are needed.
        it.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
        it.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        it.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY)
        it.set(CaptureRequest.JPEG_ORIENTATION, 180)
    }

    private fun createCaptureSession(
        cameraDevice: CameraDevice,
        target: Surface,
        cameraHandler: Handler,
        sessionReadyCallback: (Result<CameraCaptureSession>) -> Unit
    ) {
        // A single output surface is used; both outcomes go to sessionReadyCallback, and a failure
        // carries a plain RuntimeException that the result handler ignores.
        cameraDevice.createCaptureSession(
            listOf(target),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    sessionReadyCallback.invoke(Result.success(session))
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    sessionReadyCallback.invoke(Result.failure(RuntimeException()))
                }
            },
            cameraHandler
        )
    }

    /**
     * acquireNextImage can return null when no image is queued, which isFrameDataAbsent turns into
     * an early return.
     */
    private fun createFrameObserver(isFrontFacing: Boolean) =
        ImageReader.OnImageAvailableListener { reader ->
            val image = reader.acquireNextImage()
            try {
                if (isFrameDataAbsent(image)) {
                    return@OnImageAvailableListener
                }
                // Both orientations are read for every frame, so a display rotation takes effect
                // from the next frame.
                val sensorRotation = obtainSensorOrientation()
                val camRotation =
                    calculateCamRotation(isFrontFacing, displayOrientation, sensorRotation)
                processFrame(image, isFrontFacing, camRotation)
            } catch (e: Exception) {
            } finally {
                // The image is closed on every path, including the early return and exceptions;
                // the reader holds at most 3 images, and images left open would stop new frames
                // from arriving.
                image?.close()
            }
        }

    private fun processFrame(image: Image, isFrontFacing: Boolean, camRotation: Int) {
        // Planes 0, 1 and 2 are Y, U and V in YUV_420_888, each passed with its own pixel and row
        // stride.
        provideBufferFramePlanar(
            image.planes[0].buffer,
            image.planes[1].buffer, image.planes[2].buffer,
            image.planes[0].pixelStride, image.planes[0].rowStride,
            image.planes[1].pixelStride, image.planes[1].rowStride,
            image.planes[2].pixelStride, image.planes[2].rowStride,
            image.width, image.height,
            camRotation,
            isFrontFacing
        )
    }

    private fun obtainSensorOrientation() = cameraCharacteristics?.sensorOrientation ?: 0

    private fun createImageReader(cameraId: String): ImageReader {
        // This is only a target; selectPreferredSize returns the nearest size the camera supports.
        val desiredSize = Size(1280, 720)
        val preferredSize = selectPreferredSize(cameraId, desiredSize.width, desiredSize.height)
        return ImageReader.newInstance(
            preferredSize.width,
            preferredSize.height,
            IMAGE_FORMAT,
            3
        )
    }

    override fun init() {
    }

    /**
     * Returns 1 without starting anything; the camera is opened by the init block, onResume and
     * swapCamera.
     */
    override fun startCapture(): Int {
        return 1
    }

    override fun stopCapture(): Int {
        stopCurrentCamera()
        return 1
    }

    override fun destroy() {
        // quitSafely lets pending messages finish, and join waits for the thread to end; an
        // interrupted join is swallowed.
        stopCameraThread()
        displayManager.unregisterDisplayListener(displayListener)
    }

    private fun stopCameraThread() {
        cameraThread.quitSafely()
        try {
            cameraThread.join()
        } catch (e: InterruptedException) {
        }
    }

    override fun isCaptureStarted() = isCapturingStarted

    override fun getCaptureSettings(): CaptureSettings = CaptureSettings().apply {
        fps = DESIRED_FPS
        // Width and height are 0 until a capture session has set cameraSize.
        width = cameraSize?.width ?: 0
        height = cameraSize?.height ?: 0
        format = 1
        expectedDelay = 0
        mirrorInLocalRender = isFrontFacing()
    }

    override fun onPause() {
        stopCurrentCamera()
    }

    override fun onResume() {
        // stopCurrentCamera leaves currentCameraId set, so resuming reopens the same camera; it is
        // null only after a disconnect or error, and then camera 0 is used.
        openCamera((currentCameraId ?: DEFAULT_CAMERA_ID).toString())
    }

    override fun cycleCamera() {
        // When no other camera is found, the id falls back to 0. Ids are converted with toInt, so
        // a non-numeric id throws NumberFormatException.
        swapCamera(getNextCameraId(cameraManager, currentCameraId)?.toInt() ?: DEFAULT_CAMERA_ID)
    }

    override fun getCameraIndex(): Int {
        return currentCameraId?.toInt() ?: DEFAULT_CAMERA_ID
    }

    override fun swapCamera(cameraId: Int) {
        // The current session, device and reader are released before the new camera is opened.
        stopCurrentCamera()
        openCamera(cameraId.toString())
    }

    private fun stopCurrentCamera() {
        // The session is closed before the device, and the reader last, after the session that
        // writes into it is closed.
        closeCaptureSessionCallback?.run()
        closeCaptureSessionCallback = null
        closeCameraCallback?.run()
        closeCameraCallback = null
        imageReader?.close()
        imageReader = null
        cameraCharacteristics = null
    }

    /**
     * Returns null when camId is not listed. Example with DESIRED_FPS 30: ranges [15,15], [7,30]
     * and [30,60] score 15, 0 and 30, so [7,30] wins. Collections.min keeps the earlier range on a
     * tie.
     */
    private fun selectCameraFpsRange(camId: String): Range<Int>? {
        val cameraIdList = cameraManager.cameraIdList
        for (id in cameraIdList) {
            if (id == camId) {
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(id)
                val fpsList = arrayListOf<Range<Int>>()

                val availableFpsRanges: Array<Range<Int>>? =
                    cameraCharacteristics[CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES]

                Collections.addAll(fpsList, *availableFpsRanges!!)
                // Prefers the range whose upper bound is closest to the desired frame rate.
                return Collections.min(fpsList) { lhs, rhs ->
                    abs(lhs.upper - DESIRED_FPS) - abs(rhs.upper - DESIRED_FPS)
                }
            }
        }
        return null
    }

    /**
     * Picks the size with the smallest summed width and height distance. Example with 1280x720:
     * 1920x1080 scores 640+360=1000 and 640x480 scores 640+240=880, so 640x480 is chosen.
     */
    private fun selectPreferredSize(camId: String, width: Int, height: Int): Size {
        val cameraCharacteristics = cameraManager.getCameraCharacteristics(camId)
        val streamMap: StreamConfigurationMap = Objects.requireNonNull(
            cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        )
        val preferredResolutionSizes = arrayListOf<Size>()

        val outputSizes: Array<Size>? = streamMap.getOutputSizes(IMAGE_FORMAT)
        Collections.addAll(preferredResolutionSizes, *outputSizes!!)

        return Collections.min(preferredResolutionSizes) { size, size2 ->
            abs(size.width - width) + abs(size.height - height) -
                    (abs(size2.width - width) + abs(size2.height - height))
        }
    }

    /**
     * Keeps only cameras that advertise BACKWARD_COMPATIBLE.
     */
    private fun filterAppropriateCameras(cameraIds: Array<String>, cameraManager: CameraManager) =
        cameraIds.filter { camId ->
            val characteristics = cameraManager.getCameraCharacteristics(camId)
            characteristics.isCompatible()
        }

    /**
     * A camera without a capabilities array counts as incompatible.
     */
    private fun CameraCharacteristics.isCompatible(): Boolean {
        val capabilities: IntArray? =
            get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        return capabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
            ?: false
    }


    private fun filterCameraIdsFacing(
        cameraIds: List<String>,
        cameraManager: CameraManager,
        facing: Int
    ) =
        cameraIds.filter { camId ->
            val characteristics = cameraManager.getCameraCharacteristics(camId)
            characteristics.get(CameraCharacteristics.LENS_FACING) == facing
        }

    /**
     * Switches to the first compatible camera facing the other way and flips lensFacing. If no
     * such camera exists, lensFacing is left unchanged and the incoming id is returned as it came,
     * possibly null.
     */
    private fun getNextCameraId(
        cameraManager: CameraManager,
        currentCamId: String? = null
    ): String? {
        var currentCamId: String? = currentCamId
        val cameraIdList = cameraManager.cameraIdList
        val filteredAppropriateCameras =
            filterAppropriateCameras(cameraIdList, cameraManager)
        val possibleFrontCams =
            filterCameraIdsFacing(
                filteredAppropriateCameras,
                cameraManager,
                CameraCharacteristics.LENS_FACING_FRONT
            )
        val possibleBackCams =
            filterCameraIdsFacing(
                filteredAppropriateCameras,
                cameraManager,
                CameraCharacteristics.LENS_FACING_BACK
            )

        // When lensFacing holds neither front nor back (for example external, taken from
        // selectFirstCamera), neither branch matches.
        when {
            lensFacing == CameraCharacteristics.LENS_FACING_FRONT && possibleBackCams.isNotEmpty() -> {
                lensFacing = CameraCharacteristics.LENS_FACING_BACK
                currentCamId = possibleBackCams.first()
            }

            lensFacing == CameraCharacteristics.LENS_FACING_BACK && possibleFrontCams.isNotEmpty() -> {
                lensFacing = CameraCharacteristics.LENS_FACING_FRONT
                currentCamId = possibleFrontCams.first()
            }
        }
        return currentCamId
    }

    /**
     * Returns the first camera whose facing equals lensFacing. Otherwise it returns the first
     * listed camera and adopts that camera's facing; a missing facing keeps the current one.
     * Returns null on an empty list or an access error.
     */
    private fun selectFirstCamera(): String? {
        try {
            val cameraIdList = cameraManager.cameraIdList
            for (cameraId in cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing =
                    characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing == lensFacing) {
                    return cameraId
                }
            }
            val firstCamera = cameraIdList.firstOrNull()
            firstCamera?.let { cameraId ->
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing =
                    characteristics.get(CameraCharacteristics.LENS_FACING) ?: lensFacing

                lensFacing = facing
            }
            return firstCamera
        } catch (e: CameraAccessException) {
        } catch (e: IllegalArgumentException) {
        }
        return null
    }

    // A frame is unusable when it is missing or one of its existing planes has no buffer.
    private fun isFrameDataAbsent(image: Image?): Boolean {
        // Each plane index is checked against the plane count before it is read, so images with
        // fewer than three planes do not throw here.
        return (image == null || image.planes.isNotEmpty() && image.planes[0].buffer == null || image.planes.size > 1 && image.planes[1].buffer == null || image.planes.size > 2 && image.planes[2].buffer == null)
    }

    private fun calculateCamRotation(
        isFrontFacing: Boolean,
        displayOrientation: Int,
        sensorRotation: Int
    ): Int {
        // Front cameras add the display orientation; for example, sensor 270 and display 90 give
        // (360 + 360) % 360 = 0.
        return if (!isFrontFacing) {
            // For example, sensor 90 and display 270 give (-180 + 360) % 360 = 180.
            (sensorRotation - displayOrientation + 360) % 360
        } else {
            (sensorRotation + displayOrientation + 360) % 360
        }
    }

    /**
     * Any exception from openCamera, such as a missing permission or access error, is swallowed.
     * The callback is then never invoked and nothing is opened.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(cameraId: String, cameraOpenCallback: (Result<CameraDevice>) -> Unit) {
        try {
            cameraManager.openCamera(
                cameraId,
                createCameraStateCallback(cameraOpenCallback),
                cameraHandler
            )
        } catch (exception: Exception) {
        }
    }

    private fun openCamera(cameraId: String) {
        openCamera(cameraId, ::handleCameraOpenResult)
    }

    private fun createCameraStateCallback(cameraOpenCallback: (Result<CameraDevice>) -> Unit) =
        object : CameraDevice.StateCallback() {
            override fun onOpened(cameraDevice: CameraDevice) {
                // The runnable closes this exact device, so a later stop closes the camera that
                // opened even after another open has begun.
                closeCameraCallback = Runnable {
                    cameraDevice.close()
                    closeCameraCallback = null
                }
                cameraOpenCallback.invoke(Result.success(cameraDevice))
            }

            // State is reset without invoking the open callback.
            override fun onDisconnected(cameraDevice: CameraDevice) {
                cameraDevice.close()
                currentCameraId = null
                isCapturingStarted = false
                cameraSize = null
            }

            override fun onError(cameraDevice: CameraDevice, error: Int) {
                cameraDevice.close()
                currentCameraId = null
                isCapturingStarted = false
                cameraSize = null
                // The failure reaches handleCameraOpenResult, which ignores it.
                cameraOpenCallback.invoke(Result.failure(RuntimeException()))
            }
        }

    /**
     * Reads facing and sensor orientation once at construction. A missing SENSOR_ORIENTATION
     * throws here, and handleCameraOpenResult then closes the device.
     */
    private class CameraInfoCache(info: CameraCharacteristics) {
        private val info: CameraCharacteristics? = null
        var isFrontFacing: Boolean
        val sensorOrientation: Int

        init {
            isFrontFacing = info.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            sensorOrientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        }

        operator fun <T> get(key: CameraCharacteristics.Key<T>?): T? = info?.get(key)
    }

    internal companion object {
        private const val DEFAULT_CAMERA_ID = 0
        private const val IMAGE_FORMAT = ImageFormat.YUV_420_888
        private const val DESIRED_FPS = 30
        private val rotationTable: SparseIntArray = SparseIntArray(4).apply {
            append(Surface.ROTATION_0, 0)
            append(Surface.ROTATION_90, 90)
            append(Surface.ROTATION_180, 180)
            append(Surface.ROTATION_270, 270)
        }
        /**
         * Name of the handler thread that runs all camera and image callbacks.
         */
        private const val CAMERA_THREAD_NAME =
            "com.gardafen.rtcclient.session.tokbox.VideoCapturer-Camera-Thread"
    }
}
