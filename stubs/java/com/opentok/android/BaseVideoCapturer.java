/*
 * Stand-in for the OpenTok SDK's video capturer base class (com.opentok.android), which no package
 * registry serves. Written from the calls of the SDK's internal/VideoCapturer.kt only: the
 * capturer's life-cycle methods it overrides, its capture settings, the camera switch, and the
 * frames it provides. It is not part of the SDK. In place of a video publisher it keeps a copy
 * of every frame it is given, in order (getFrames()).
 */
package com.opentok.android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseVideoCapturer {

    /** What a capturer says it delivers. */
    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
        public boolean mirrorInLocalRender;
    }

    /** A capturer that can switch between the device's cameras. */
    public interface CaptureSwitch {
        void cycleCamera();

        int getCameraIndex();

        void swapCamera(int cameraId);
    }

    /** One frame given to {@link #provideBufferFramePlanar}: copies of its planes and its data. */
    public static final class Frame {
        public final byte[] y;
        public final byte[] u;
        public final byte[] v;
        public final int yPixelStride;
        public final int yRowStride;
        public final int uPixelStride;
        public final int uRowStride;
        public final int vPixelStride;
        public final int vRowStride;
        public final int width;
        public final int height;
        public final int rotation;
        public final boolean mirrorX;

        Frame(byte[] y, byte[] u, byte[] v, int yPixelStride, int yRowStride, int uPixelStride,
              int uRowStride, int vPixelStride, int vRowStride, int width, int height,
              int rotation, boolean mirrorX) {
            this.y = y;
            this.u = u;
            this.v = v;
            this.yPixelStride = yPixelStride;
            this.yRowStride = yRowStride;
            this.uPixelStride = uPixelStride;
            this.uRowStride = uRowStride;
            this.vPixelStride = vPixelStride;
            this.vRowStride = vRowStride;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.mirrorX = mirrorX;
        }
    }

    private final List<Frame> frames = new ArrayList<>();

    public BaseVideoCapturer() {
    }

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Takes a frame in planar YUV: the three planes with their pixel and row strides, the frame's
     * size, the clockwise rotation that makes it upright, and whether to mirror it. The planes
     * are copied (from their current position to their limit), so the caller may reuse them.
     */
    public void provideBufferFramePlanar(ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                         int yPixelStride, int yRowStride,
                                         int uPixelStride, int uRowStride,
                                         int vPixelStride, int vRowStride,
                                         int width, int height, int rotation, boolean mirrorX) {
        Frame frame = new Frame(copy(y), copy(u), copy(v), yPixelStride, yRowStride,
                uPixelStride, uRowStride, vPixelStride, vRowStride, width, height, rotation, mirrorX);
        synchronized (frames) {
            frames.add(frame);
        }
    }

    /** The frames provided so far, oldest first. */
    public List<Frame> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    private static byte[] copy(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer view = buffer.duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return bytes;
    }
}
