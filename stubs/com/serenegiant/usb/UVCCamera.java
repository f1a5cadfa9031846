// Stand-in for UVCCamera's UVCCamera: a camera object that keeps its settings (control block,
// preview size and format, display surface, frame callback, preview state) but has no device
// behind it, so it reports no supported sizes and never delivers a frame.
package com.serenegiant.usb;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int previewWidth;
    private int previewHeight;
    private int previewFormat;
    private Surface previewDisplay;
    private IFrameCallback frameCallback;
    private int framePixelFormat;
    private boolean previewing;

    public UVCCamera() {
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalArgumentException("no USB control block to open");
        }
        // This only keeps the block, while the library opens the device through its native code
        // here and throws when that fails.
        this.ctrlBlock = ctrlBlock;
    }

    /** The sizes the device descriptor lists; empty, as no device is behind this camera. */
    public synchronized List<Size> getSupportedSizeList() {
        return new ArrayList<>();
    }

    /** Keeps the size and format; a non-positive size or an unknown format is refused. */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid preview size " + width + "x" + height);
        }
        if (frameFormat != FRAME_FORMAT_YUYV && frameFormat != FRAME_FORMAT_MJPEG) {
            throw new IllegalArgumentException("unknown frame format " + frameFormat);
        }
        this.previewWidth = width;
        this.previewHeight = height;
        this.previewFormat = frameFormat;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        this.previewDisplay = surface;
    }

    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.frameCallback = callback;
        this.framePixelFormat = pixelFormat;
    }

    /** Marks the preview as running once the camera is open; no frame ever arrives. */
    public synchronized void startPreview() {
        previewing = ctrlBlock != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    public synchronized void close() {
        stopPreview();
        ctrlBlock = null;
    }

    public synchronized void destroy() {
        close();
        previewDisplay = null;
        frameCallback = null;
    }
}
