/*
 * Stand-in for the UVC camera library's camera (not served): opens on an open control block, offers the usual UVC
 * sizes (uncompressed and MJPEG), and while previewing hands the frame callback NV21 frames at the preview size and
 * rate. Each frame is the raw NV21 file named by -Dstubs.uvccamera.frame (cut or zero-filled to the frame's length),
 * or a plain grey frame when none is named. Nothing is drawn on the preview display and controls change no frame.
 */
package com.serenegiant.usb;

import android.view.SurfaceHolder;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    private static final List<Size> SIZES = List.of(
            new Size(6, 640, 480), new Size(6, 1280, 720), new Size(6, 1920, 1080),
            new Size(4, 640, 480), new Size(4, 1280, 720), new Size(4, 1920, 1080));

    private USBMonitor.UsbControlBlock ctrlBlock;
    private Size previewSize;
    private int frameIntervalMs = 40;
    private IFrameCallback frameCallback;
    private Thread previewThread;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || !ctrlBlock.isOpen()) throw new IllegalStateException("device is not open");
        this.ctrlBlock = ctrlBlock;
    }

    public synchronized List<Size> getSupportedSizeList() {
        return ctrlBlock == null ? null : SIZES;
    }

    public synchronized Size getPreviewSize() {
        return previewSize;
    }

    public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat, float bandwidthFactor) {
        for (Size size : SIZES) {
            if (size.width == width && size.height == height && size.type == frameFormat) {
                previewSize = size;
                frameIntervalMs = 1000 / maxFps;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height + " type " + frameFormat);
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
    }

    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || previewSize == null) throw new IllegalStateException("camera not open or no preview size");
        if (previewThread != null) return;
        byte[] frame = frame(previewSize);
        USBMonitor.UsbControlBlock block = ctrlBlock;
        IFrameCallback callback = frameCallback;
        int interval = frameIntervalMs;
        previewThread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted() && block.isOpen()) {
                    if (callback != null) callback.onFrame(ByteBuffer.allocateDirect(frame.length).put(frame).clear());
                    Thread.sleep(interval);
                }
            } catch (InterruptedException ignored) {
            }
        }, "uvc-preview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public void updateCameraParams() {
    }

    public void setExposureMode(int mode) {
    }

    public void setExposure(int exposure) {
    }

    public synchronized void stopPreview() {
        if (previewThread != null) previewThread.interrupt();
        previewThread = null;
    }

    public synchronized void close() {
        stopPreview();
        ctrlBlock = null;
    }

    public void destroy() {
        close();
    }

    private static byte[] frame(Size size) {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        String file = System.getProperty("stubs.uvccamera.frame");
        if (file == null) {
            Arrays.fill(frame, (byte) 128);
            return frame;
        }
        try {
            byte[] raw = Files.readAllBytes(Path.of(file));
            System.arraycopy(raw, 0, frame, 0, Math.min(raw.length, frame.length));
            return frame;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
