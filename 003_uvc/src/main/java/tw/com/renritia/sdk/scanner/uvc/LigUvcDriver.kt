/*
 * Wraps one UVCCamera at a time. start opens the camera through a USB control block and picks a
 * preview size that matches the requested width and height. It then attaches the stored surface
 * and the frame callback, starts preview, applies exposure, and only after all of that stores the
 * camera in uvcCamera. isRunning, the frame callback and stop all read that one field, so a camera
 * that fails any step is destroyed and never stored. setPreviewDisplay works before or after
 * start, and each frame goes to onFrame with the current preview dimensions.
 */
package tw.com.renritia.sdk.scanner.uvc

import android.util.Log
import android.view.SurfaceHolder
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.Size
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import java.nio.ByteBuffer
import tw.com.renritia.sdk.algolib.ConfiguredCameraParams

/**
 * Manages a UVC camera lifecycle:
 *   1. Create UVCCamera, call camera.open(usbControlBlock) where the control block
 *      comes from USBMonitor's permission request
 *   2. Select camera size, set preview size and format
 *   3. Set preview display and frame callback
 *   4. Start preview
 */
class LigUvcDriver(
    private val onFrame: (data: ByteBuffer, width: Int, height: Int) -> Unit,
    private val onError: (Exception) -> Unit,
) {
    /**
     * Non-null only between a fully successful start and the next stop.
     */
    private var uvcCamera: UVCCamera? = null
    /**
     * Kept so that a holder given before start is applied when the camera opens.
     */
    private var surfaceHolder: SurfaceHolder? = null

    /**
     * Reads uvcCamera on every frame, so frames that arrive after stop has cleared it are dropped
     * instead of forwarded.
     */
    private val frameCallback = IFrameCallback { frame ->
        val cam = uvcCamera ?: return@IFrameCallback
        val s = cam.previewSize ?: return@IFrameCallback
        onFrame(frame, s.width, s.height)
    }

    val isRunning: Boolean get() = uvcCamera != null

    fun setPreviewDisplay(holder: SurfaceHolder) {
        surfaceHolder = holder
        // If camera is already running, apply the surface immediately
        uvcCamera?.setPreviewDisplay(holder)
    }

    /**
     * Starts the camera from a USBControlBlock (obtained via USBMonitor permission flow).
     */
    fun start(ctrlBlock: USBMonitor.UsbControlBlock, params: ConfiguredCameraParams): Boolean {
        Log.d(TAG, "start() ctrlBlock=$ctrlBlock params=${params.width}x${params.height}")
        // Restarting releases the old camera first instead of leaking it.
        if (uvcCamera != null) {
            Log.d(TAG, "start() stopping existing camera first")
            stop()
        }

        val cam = UVCCamera()
        try {
            Log.d(TAG, "start() opening camera...")
            cam.open(ctrlBlock)
            Log.d(TAG, "start() camera opened successfully")
        } catch (e: Exception) {
            Log.e(TAG, "start() camera.open() FAILED: ${e.message}", e)
            // The camera was never stored, so nothing else would release it if it were not
            // destroyed here.
            cam.destroy()
            onError(Exception("Failed to open UVCCamera: ${e.message}"))
            return false
        }

        try {
            val sizes = cam.supportedSizeList
            Log.d(TAG, "start() supportedSizes=${sizes?.size}: ${sizes?.joinToString { "${it.width}x${it.height}@type${it.type}" }}")
            // This path returns false without calling onError, unlike the no-match path below.
            if (sizes == null) {
                Log.e(TAG, "start() no supported sizes!")
                cam.destroy()
                return false
            }
            val preferredSize = selectBestSize(sizes, params.width, params.height)
            if (preferredSize == null) {
                Log.e(TAG, "start() no matching size for ${params.width}x${params.height}!")
                onError(Exception("No suitable size found for ${params.width}x${params.height}!"))
                cam.destroy()
                return false
            }
            Log.d(TAG, "start() selected size: ${preferredSize.width}x${preferredSize.height} type=${preferredSize.type}")

            // Width, height and type come from the matched Size, while the remaining arguments are
            // fixed.
            cam.setPreviewSize(preferredSize.width, preferredSize.height,
                25, 25,
                preferredSize.type, 1f)

            cam.setPreviewDisplay(surfaceHolder)

            cam.setFrameCallback(frameCallback, 4)
            cam.startPreview()
            cam.updateCameraParams()

            applyControls(cam, params)

            // Stored only after preview and controls succeed, so isRunning never reports a
            // half-started camera.
            uvcCamera = cam
            return true
        } catch (e: Exception) {
            // Any failure after open destroys the local camera and passes the exception to onError
            // unchanged.
            cam.destroy()
            onError(e)
            return false
        }
    }

    private fun applyControls(cam: UVCCamera, params: ConfiguredCameraParams) {
        try {
            // A failure here is ignored, so an unsupported control does not abort a working
            // preview; toInt drops any fraction of the exposure value.
            cam.setExposureMode(1)
            cam.setExposure(params.exposure.toInt())
        } catch (_: Exception) {}
    }

    fun stop() {
        // Returns at once when nothing is running, so stop and destroy can be called repeatedly.
        val cam = uvcCamera ?: return
        // Cleared before teardown, so the frame callback ignores frames that arrive while the
        // camera shuts down; if stopPreview throws, the camera is still closed and destroyed.
        uvcCamera = null
        try {
            cam.stopPreview()
        } catch (_: Exception) {}
        try {
            cam.close()
            cam.destroy()
        } catch (_: Exception) {}
    }

    fun destroy() {
        stop()
    }

    /** Prefer an MJPEG-type size matching the target, then a YUYV-type one */
    private fun selectBestSize(sizes: List<Size>, targetW: Int, targetH: Int): Size? {
        if (sizes.isEmpty()) return null
        // Only exact width and height matches count. For a 1280x720 target with 1280x720 sizes of
        // type 0 and type 6, the type-6 size wins; if only 640x480 sizes exist, the result is
        // null.
        return sizes.firstOrNull { it.width == targetW && it.height == targetH && isMjpegType(it.type) }
            ?: sizes.firstOrNull { it.width == targetW && it.height == targetH && isYuyvType(it.type) }
    }

    private fun isMjpegType(type: Int): Boolean =
        type == 1 || type == 6

    private fun isYuyvType(type: Int): Boolean =
        type == 0 || type == 4

    companion object {
        private const val TAG = "LigUvcDriver"
    }
}
