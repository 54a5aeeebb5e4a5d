/*
 * Checks that VideoCapturer opens a shadowed Camera2 camera, passes frames to the OpenTok
 * BaseVideoCapturer with the right size, planes, rotation and mirroring, switches cameras and
 * stops. Setup registers a back camera "0" with sensor orientation 90 and a front camera "1" with
 * 270, each offering three YUV sizes, and sets the display to rotation 0. postFrame posts an empty
 * canvas to the surface of the newest reader that RecordingImageReader recorded, and
 * YuvSurfaceImage fills that image's planes with fixed bytes. Each test reads the delivered frame
 * from capturer.frames and compares its rotation with the sensor and display angles.
 */
package com.gardafen.members.sdk.internal

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import com.gardafen.members.sdk.AppTestSupport
import com.opentok.android.BaseVideoCapturer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Capturing camera frames for a video call (J26): VideoCapturer on Robolectric's Camera2 shadows,
 * in MainActivity, delivering to the OpenTok stand-in. Robolectric's cameras send no frames, so a
 * frame is posted to the capturer's image reader by the test; the two shadows below record the
 * readers made and give each image three YUV planes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoCapturerTest.RecordingImageReader::class, VideoCapturerTest.YuvSurfaceImage::class])
class VideoCapturerTest : AppTestSupport() {

    private lateinit var capturer: VideoCapturer

    @Before
    fun startWithTwoCameras() {
        // The recording lists live in a companion object and outlive a single test, so they are
        // emptied before the app starts; otherwise readers.last() and reader counts could point at
        // an earlier test's readers.
        RecordingImageReader.readers.clear()
        RecordingImageReader.closed.clear()
        startApp()

        val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The ids match the indices the tests expect from getCameraIndex: 0 for back, 1 for front.
        shadowOf(cameraManager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90))
        shadowOf(cameraManager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270))
        rotateDisplay(Surface.ROTATION_0)
    }

    @After
    fun destroy() {
        // The lateinit check skips destroy when a test ended before a capturer was made, which
        // would otherwise throw on access.
        if (::capturer.isInitialized) {
            capturer.destroy()
        }
    }

    @Test
    fun theFrontCameraStartsDeliversFramesWithTheirRotationAndStops() {
        capturer = VideoCapturer(activity)
        // Capture is expected to start after the constructor returns, so the test polls for it.
        waitFor("capture to start") { capturer.isCaptureStarted() }
        assertEquals(1, capturer.getCameraIndex())
        val settings = capturer.getCaptureSettings()
        // 30 fps and 1280x720 are expected from the fps ranges and the three sizes each camera
        // offers; mirroring is on for the front camera.
        assertEquals(listOf(30, 1280, 720, 1, true),
            listOf(settings.fps, settings.width, settings.height, settings.format, settings.mirrorInLocalRender))

        // Front camera: sensor 270 + display 0.
        val first = postFrame()
        assertEquals(listOf(1280, 720, 270, true), listOf(first.width, first.height, first.rotation, first.mirrorX))
        // The Y plane holds one byte per pixel, 1280 * 720 = 921600; each chroma row stride of 640
        // is half the width.
        assertEquals(1280 * 720, first.y.size)
        assertEquals(listOf(1280, 1, 640, 640), listOf(first.yRowStride, first.yPixelStride, first.uRowStride, first.vRowStride))
        // The three fill bytes differ, so these checks show each plane reached the frame in Y, U,
        // V order.
        assertEquals(Y_VALUE, first.y[0])
        assertEquals(U_VALUE, first.u[0])
        assertEquals(V_VALUE, first.v[0])

        // Display turned to 90 degrees: (270 + 90) % 360.
        rotateDisplay(Surface.ROTATION_90)
        assertEquals(0, postFrame().rotation)

        capturer.stopCapture()
        assertFalse(capturer.isCaptureStarted())
        // After stopping, local mirroring is expected to be off again.
        assertFalse(capturer.getCaptureSettings().mirrorInLocalRender)
    }

    @Test
    fun theBackCameraIsNotMirroredAndTurnsAgainstTheDisplay() {
        capturer = VideoCapturer(activity)
        waitFor("capture to start") { capturer.isCaptureStarted() }
        // A frame goes through the camera thread after the session's start has run to its end
        // there, so the switch does not close the camera under that start.
        postFrame()
        // The reader count before the switch lets the wait below notice the new session's reader.
        val readersBefore = RecordingImageReader.readers.size

        capturer.cycleCamera()
        // Both conditions are needed: a new reader alone can appear before capture has restarted.
        waitFor("the back camera") { RecordingImageReader.readers.size > readersBefore && capturer.isCaptureStarted() }
        assertEquals(0, capturer.getCameraIndex())
        // The front camera's reader went with its session.
        assertEquals(RecordingImageReader.readers.take(readersBefore), RecordingImageReader.closed.toList())
        assertFalse(capturer.getCaptureSettings().mirrorInLocalRender)

        // Back camera: sensor 90 - display 0, then 90 - 180 (+ 360).
        assertEquals(listOf(90, false), postFrame().let { listOf(it.rotation, it.mirrorX) })
        rotateDisplay(Surface.ROTATION_180)
        assertEquals(270, postFrame().rotation)
    }

    /** Posts a frame to the latest image reader and waits for it to reach the OpenTok stand-in. */
    private fun postFrame(): BaseVideoCapturer.Frame {
        // The count is taken before posting, so the wait sees only the frame this call produced.
        val count = capturer.frames.size
        // The latest reader belongs to the current session, since a camera switch makes a new one.
        val surface = RecordingImageReader.readers.last().surface
        // Locking and posting a canvas queues one buffer on the surface, which the reader turns
        // into an image for the capturer.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        waitFor("a frame") { capturer.frames.size > count }
        return capturer.frames.last()
    }

    private fun rotateDisplay(rotation: Int) {
        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Display 0 is the default display; idling the main looper lets work posted there for the
        // rotation change run before the next frame is read.
        shadowOf(displayManager.getDisplay(0)).setRotation(rotation)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun camera(facing: Int, sensorOrientation: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
        // All three sizes use YUV_420_888, the format whose planes YuvSurfaceImage builds.
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, Size(1920, 1080))
                .build()
        )
        // The ranges (15, 15) and (7, 30) are on offer; the settings check expects 30 fps.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 15), Range(7, 30)))
        // Marks each camera with the basic backward-compatible Camera2 capability.
        shadow.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        )
        return characteristics
    }

    /** Robolectric's image reader, recording each reader made and each one closed. */
    @Implements(ImageReader::class)
    class RecordingImageReader : ShadowImageReader() {
        /**
         * Robolectric injects the ImageReader this shadow belongs to, so the lists record the real
         * readers.
         */
        @RealObject
        private lateinit var reader: ImageReader

        @Implementation
        override fun nativeGetSurface(): Surface {
            readers.add(reader)
            return super.nativeGetSurface()
        }

        @Implementation
        override fun close() {
            // The reader is recorded before the super call, so a close that fails still shows in
            // the list.
            closed.add(reader)
            super.close()
        }

        companion object {
            /**
             * The capturer can create and close readers off the test thread while the test reads
             * these lists; CopyOnWriteArrayList allows that without explicit locking.
             */
            val readers = CopyOnWriteArrayList<ImageReader>()
            val closed = CopyOnWriteArrayList<ImageReader>()
        }
    }

    /** Robolectric's reader image, with Y, U and V planes of its size (4:2:0, not interleaved). */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class YuvSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject
        private lateinit var image: Image

        @Implementation
        protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Array<Image.Plane> {
            // SurfacePlane is a nested class that is not accessible from here, so its constructor,
            // taking the outer image, row stride, pixel stride and buffer, is reached by
            // reflection.
            val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
            val constructor = planeClass.getDeclaredConstructor(
                image.javaClass, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, ByteBuffer::class.java
            )
            constructor.isAccessible = true
            val width = image.width
            val height = image.height
            @Suppress("UNCHECKED_CAST")
            val planes = java.lang.reflect.Array.newInstance(planeClass, 3) as Array<Image.Plane>
            // For 1280x720 the Y plane has row stride 1280 and 921600 bytes, and U and V each have
            // row stride 640 and 230400 bytes.
            planes[0] = constructor.newInstance(image, width, 1, filled(width * height, Y_VALUE)) as Image.Plane
            planes[1] = constructor.newInstance(image, width / 2, 1, filled(width * height / 4, U_VALUE)) as Image.Plane
            planes[2] = constructor.newInstance(image, width / 2, 1, filled(width * height / 4, V_VALUE)) as Image.Plane
            return planes
        }

        private fun filled(size: Int, value: Byte): ByteBuffer =
            ByteBuffer.allocateDirect(size).apply {
                // The buffer is filled to capacity, and flip sets the position back to 0 with the
                // limit at the end, so readers see every byte.
                while (hasRemaining()) put(value)
                flip()
            }
    }

    companion object {
        /**
         * Three different bytes, so a frame shows which plane each value came from.
         */
        const val Y_VALUE: Byte = 16
        const val U_VALUE: Byte = 110
        const val V_VALUE: Byte = 120
    }
}
