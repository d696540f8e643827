/*
 * Drives a camera2 device for continuous scanning. It opens the first listed camera and streams
 * YUV frames into an ImageReader on a background handler thread. The newest frame's luma and first
 * chroma planes go to a native decoder, and any LigTag it returns goes to the registered listener.
 * Call setup first, then setCameraConfig, which supplies the image size and the manual ISO,
 * exposure and focus values, then start. Start creates the thread and the reader before opening
 * the camera, whose callbacks build the capture session and its repeating request. stopAll or
 * release tears down the device, session and thread.
 */
package tw.com.renritia.sdk.scanner

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import tw.com.renritia.sdk.algo.jni.CameraConfig
import tw.com.renritia.sdk.algo.jni.JniUtil

/**
 * Camera operations for scanning
 *
 */
@Suppress("TooManyFunctions")
class CameraManager : ICameraManager {

    /**
     * camera manager for system
     */
    private var sysCameraManager: android.hardware.camera2.CameraManager? = null

    /**
     * Mutex for camera
     */
    private val cameraLock = Semaphore(1)

    /**
     * camera ID
     */
    private var cameraId: String? = null

    /**
     * camera Device
     */
    private var device: CameraDevice? = null

    /**
     * camera capture session
     */
    private var session: CameraCaptureSession? = null

    /**
     * camera characteristics
     */
    private var characteristics: CameraCharacteristics? = null

    /**
     * ISO range available by this camera
     */
    private var mISORange: Range<Int>? = null

    /**
     * camera capture request builder
     */
    private var builder: CaptureRequest.Builder? = null

    /**
     * camera capture callback
     */
    private var captureCallback: CameraCaptureSession.CaptureCallback? =
        object : CameraCaptureSession.CaptureCallback() {
            // Each time a request sent with this callback starts a capture, the request is rebuilt
            // and re-sent through resetRequest with no callback. The new repeating request
            // therefore stops reporting here, so this normally runs once per session.
            override fun onCaptureStarted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                timestamp: Long,
                frameNumber: Long,
            ) {
                super.onCaptureStarted(session, request, timestamp, frameNumber)
                val localBuilder = builder ?: return
                buildCaptureRequest(localBuilder)
                resetRequest()
            }

            // Only logs the failure reason; the repeating request keeps running.
            override fun onCaptureFailed(
                session: CameraCaptureSession,
                request: CaptureRequest,
                failure: CaptureFailure,
            ) {
                super.onCaptureFailed(session, request, failure)
                Log.e(Constant.LOG_TAG, "onCaptureFailed. failure:${failure.reason}")
            }
        }

    /**
     * Image reader for photo from camera
     */
    private lateinit var imageReader: ImageReader

    /**
     * Set to true in createImageReader and to false in stopAll. While false, the image listener
     * still acquires each image and closes it so the reader's queue keeps draining.
     */
    private var scanning = false

    /**
     * Handler in charge of camera frame processing
     */
    private var cameraFrameHandler: Handler? = null
    /**
     * This is used for callback thread
     */
    private var backgroundThread: HandlerThread? = null

    /**
     * Camera configuration from server
     */
    private var cameraConfig: CameraConfig? = null

    /**
     * image size
     */
    private var size: Size? = null
    /**
     * Receives only non-null decode results, on the background handler thread.
     */
    private var onLigTagDetected: ((LigTag) -> Unit)? = null

    /**
     * index of frame
     * It's also included in debug log
     */
    private var sFrameIndex = 0
    /**
     * baseTs and durationSum are reset every 32 frames in decoding. durationSum adds up nanosecond
     * gaps between image timestamps.
     */
    private var baseTs = 0L
    private var durationSum = 0L
    /**
     * Zero means no frame has been seen yet, so the first frame's gap is taken as 0.
     */
    private var lastImgTs = 0L

    /** Start time of the frame rate counter window */
    private var fpsMarkerStartTs = 0L

    /** Start frame index of the frame rate counter window */
    private var fpsMarkerStartIndex = 0

    // ICameraManager functionalities --------------------------------------------------
    override fun start() {
        // The thread is created only when none exists. stopBackgroundThread nulls it, so a start
        // after stopAll builds a fresh thread and handler.
        if (backgroundThread == null) {
            val localBackgroundThread = HandlerThread("Camera Background")
            localBackgroundThread.start()
            cameraFrameHandler = Handler(localBackgroundThread.looper)
            backgroundThread = localBackgroundThread
        }

        // The reader must exist before openCamera, because the session created in onOpened targets
        // imageReader.surface.
        createImageReader()
        openCamera()
    }

    private fun createImageReader() {
        // size is set only by setCameraConfig; calling start before it throws CONFIG_FILE_ERROR.
        val resolution = size ?: throw SdkException(SdkException.StatusCode.CONFIG_FILE_ERROR.value)
        scanning = true
        imageReader = ImageReader
            .newInstance(
                resolution.width,
                resolution.height,
                Constant.CameraManager.IMAGE_FORMAT,
                Constant.CameraManager.MAX_IMG_BUFFER,
            )
        // Runs on cameraFrameHandler. sFrameIndex counts listener calls, not decoded frames, so it
        // also advances for images that are skipped or dropped.
        imageReader.setOnImageAvailableListener({ reader ->
            sFrameIndex += 1
            if (scanning) {
                detected(reader)
            } else {
                val img = reader.acquireNextImage()
                // If no image can be acquired, the reader itself is closed.
                img?.close() ?: reader.close()
            }
        }, cameraFrameHandler)
    }

    /**
     * acquireLatestImage returns the newest image and discards older queued ones, which keeps
     * decoding from falling behind. If acquisition throws or returns null, the frame is skipped
     * without decoding.
     */
    private fun detected(reader: ImageReader) {
        val img =
            try {
                reader.acquireLatestImage()
            } catch (e: IllegalStateException) {
                Log.e(Constant.LOG_TAG, "IllegalStateException: $e")
                return
            } catch (e: NullPointerException) {
                return
            }

        if (img == null) return
        decoding(img)
    }

    /**
     * Processes one acquired image and closes it before notifying the listener.
     */
    private fun decoding(img: Image) {
        FrameCapture.captureFrame(img)
        val now = System.currentTimeMillis()
        // Example: frames 32, 64 and 96 reset the timestamp window.
        if (sFrameIndex % 32 == 0) {
            baseTs = now
            durationSum = 0
        }

        // Prints frame rate at a regular interval
        if (fpsMarkerStartTs == 0L) {
            fpsMarkerStartTs = now
            fpsMarkerStartIndex = sFrameIndex
        }
        // Example: a window that starts at frame 10 and is checked at 1001 ms with sFrameIndex 35
        // logs fps:25, then starts a new window at frame 35.
        if (now - fpsMarkerStartTs > 1000) {
            Log.i(Constant.LOG_TAG, "PLAIN: fps:${sFrameIndex - fpsMarkerStartIndex}, $sFrameIndex")
            fpsMarkerStartTs = now
            fpsMarkerStartIndex = sFrameIndex
        }

        val currImgTs = img.timestamp
        if (lastImgTs == 0L) lastImgTs = currImgTs
        val diffTs = currImgTs - lastImgTs
        durationSum += diffTs
        lastImgTs = currImgTs

        val planes = img.planes
        val width = img.width
        val height = img.height

        val yBuf = planes[0].buffer
        val uBuf = planes[1].buffer
        // Integer division of the buffer sizes decides whether the V plane is read. With 640x480,
        // Y has 307200 bytes. A separate U plane of 76800 bytes gives a ratio of 4, so V is read.
        // An interleaved U of 153599 bytes gives 2, so vBuf stays null.
        val vBuf = if ((yBuf.remaining() / uBuf.remaining()) != 2) planes[2].buffer.also {
            Log.i(Constant.LOG_TAG, "vBuf:${it}")
        } else null

        // The decoder receives only the Y and U buffers with the frame size. A null result means
        // no tag was found.
        val tag = JniUtil.decode(yBuf, uBuf, width, height)

        // With MAX_IMG_BUFFER at 4, unclosed images would fill the reader and stop new frames
        // arriving.
        img.close() // It has to be closed manually for the next frame.

        tag?.let { onLigTagDetected?.invoke(it) }
    }

    /**
     * Throws NO_CAMERA if the camera service is missing or lists no cameras. Otherwise it keeps
     * the first camera id and reads that camera's characteristics, which buildCaptureRequest needs
     * later.
     */
    override fun setup(context: Context) {
        sysCameraManager =
            context.getSystemService(Context.CAMERA_SERVICE) as? android.hardware.camera2.CameraManager
                ?: throw SdkException(SdkException.StatusCode.NO_CAMERA.value)

        val cameraIdList = sysCameraManager?.cameraIdList
        if (cameraIdList.isNullOrEmpty()) {
            throw SdkException(SdkException.StatusCode.NO_CAMERA.value)
        }
        cameraId = cameraIdList.first()
        cameraId?.let { cameraId ->
            characteristics = sysCameraManager?.getCameraCharacteristics(cameraId)

            mISORange = characteristics?.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        }
    }

    /**
     * Clearing scanning first makes any frames still arriving get closed instead of decoded. The
     * device and session are closed and nulled before the handler thread is stopped.
     */
    override fun stopAll() {
        scanning = false
        try {
            device?.close()
            device = null

            session?.close()
            session = null
        } catch (e: InterruptedException) {
            Log.e(Constant.LOG_TAG, "Interrupted while trying to lock camera closing.$e")
        }
        stopBackgroundThread()
    }

    /**
     * Also restarts frame counting, so the 32-frame and fps windows begin again from zero.
     */
    override fun release() {
        stopAll()
        sFrameIndex = 0
    }

    override fun setOnLigTagDetected(onLigTagDetected: (LigTag) -> Unit) {
        this.onLigTagDetected = onLigTagDetected
    }

    // Camera manager functionalities --------------------------------------------------
    override fun getSize(): Size =
        size ?: Size(0, 0)

    /**
     * Does nothing until both the session and the builder exist. It stops the current repeating
     * request, reapplies the config and sends a new one on the camera handler. Any exception is
     * logged and swallowed, so the previous stream may stay stopped.
     */
    fun resetRequest(callback: CameraCaptureSession.CaptureCallback? = null) {
        val sess = session ?: return
        val bld = builder ?: return
        try {
            sess.stopRepeating()
            buildCaptureRequest(bld)
            sess.setRepeatingRequest(bld.build(), callback, cameraFrameHandler)
        } catch (e: Exception) {
            Log.e(Constant.LOG_TAG, "repeatCameraCaptureSessions:$e")
        }
    }

    /**
     * Only stores values; they take effect at the next start and the next request build.
     */
    override fun setCameraConfig(cameraConfig: CameraConfig) {
        this.cameraConfig = cameraConfig
        this.size = Size(cameraConfig.width, cameraConfig.height)

        Log.i(
            Constant.LOG_TAG,
            "CameraManager: Set camera config - ISO: ${cameraConfig.iso}, Exposure: ${cameraConfig.exposure}, Focus: ${cameraConfig.focus}",
        )
    }

    /**
     * Returns without changes, leaving the template defaults, when no config or no characteristics
     * are available.
     */
    private fun buildCaptureRequest(builder: CaptureRequest.Builder) {
        val config = cameraConfig ?: return
        val chars = characteristics ?: return

        Log.i(Constant.LOG_TAG, "Applying server camera parameters to capture request")

        // Disable auto focus and auto exposure so manual controls work
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_OFF,
        )
        // With auto exposure and auto focus off, the manual sensitivity, exposure time and focus
        // distance below are used instead of automatic values.
        builder.set(
            CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_OFF,
        )

        // Apply config values
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, config.iso)
        // The config exposure value is applied as nanoseconds.
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, config.exposure)
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, config.focus)

        Log.i(
            Constant.LOG_TAG,
            "Applied: ISO=${config.iso}, Exposure=${config.exposure}ns, Focus=${config.focus}",
        )

        // Set exposure compensation to the lowest supported value
        chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)?.let { range ->
            val minExposureCompensation = range.lower
            // Uses the lower end of the camera's compensation range. This is skipped when the
            // camera reports no range.
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, minExposureCompensation)
        }

        // frame rate control
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, Constant.CameraManager.FPS_VALUES)
        // A 40,000,000 ns frame duration equals 25 fps, matching the fixed 25 to 25 target range.
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(Constant.CameraManager.FPS_RANGE, Constant.CameraManager.FPS_RANGE))
    }

    /**
     * The lock keeps a second open from starting while one is still pending. A timeout or any
     * caught exception below is reported as NO_CAMERA.
     */
    private fun openCamera() {
        // Waits up to 2500 ms. The first StateCallback outcome, and each synchronous exception
        // below, releases the lock.
        if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
            Log.e(Constant.LOG_TAG, "Time out waiting to lock camera opening.")
            throw SdkException(SdkException.StatusCode.NO_CAMERA.value)
        }

        try {
            val id = cameraId ?: return

            sysCameraManager?.openCamera(
                id,
                object : CameraDevice.StateCallback() {
                    // The lock is released before the session is built, so another open can
                    // proceed once this device is available.
                    override fun onOpened(camera: CameraDevice) {
                        cameraLock.release()
                        device = camera
                        createCameraCaptureSession()
                    }

                    // Before onOpened, device is not this camera, so the lock still has to be
                    // released here. After onOpened they match, and skipping the release keeps the
                    // single permit from being released twice.
                    override fun onDisconnected(camera: CameraDevice) {
                        Log.i(Constant.LOG_TAG, "Camera is disconnected.")
                        // An opened camera already released the lock in onOpened.
                        if (device !== camera) cameraLock.release()
                        device?.close()
                        device = null
                    }

                    // The same lock rule as onDisconnected applies, and any held device is closed
                    // and cleared.
                    override fun onError(camera: CameraDevice, error: Int) {
                        Log.e(Constant.LOG_TAG, "mStateCallback onError error:$error")

                        // An opened camera already released the lock in onOpened.
                        if (device !== camera) cameraLock.release()
                        device?.close()
                        device = null
                    }

                    override fun onClosed(camera: CameraDevice) {
                        super.onClosed(camera)
                        Log.i(Constant.LOG_TAG, "CameraDevice.StateCallback  session onClosed...")
                    }
                },
                cameraFrameHandler,
            )
        } catch (e: CameraAccessException) {
            cameraLock.release()
            Log.e(Constant.LOG_TAG, "CameraAccessException:$e")
            throw SdkException(SdkException.StatusCode.NO_CAMERA.value)
        } catch (e: SecurityException) {
            cameraLock.release()
            Log.e(Constant.LOG_TAG, "SecurityException:$e")
            throw SdkException(SdkException.StatusCode.NO_CAMERA.value)
        } catch (e: InterruptedException) {
            cameraLock.release()
            Log.e(Constant.LOG_TAG, "CameraAccessException:$e")
            throw SdkException(SdkException.StatusCode.NO_CAMERA.value)
        }
    }

    /**
     * Builds a preview-template request targeting only the reader surface. The session is then
     * configured with that one surface, and onConfigured starts repeating with captureCallback.
     */
    private fun createCameraCaptureSession() {
        if (device == null) {
            return
        }
        try {
            builder = device?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder?.addTarget(imageReader.surface)

            device?.createCaptureSession(listOf(imageReader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    session = cameraCaptureSession
                    resetRequest(callback = captureCallback)
                }

                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                    Log.e(Constant.LOG_TAG, "onConfigureFailed@@")
                }
            }, cameraFrameHandler,)
        } catch (e: CameraAccessException) {
            Log.e(Constant.LOG_TAG, "CameraAccessException：$e")
            throw SdkException(SdkException.StatusCode.NO_CAMERA.value)
        }
    }

    /**
     * quitSafely lets already-queued messages finish, and join then waits for the thread to end.
     * Both fields are cleared so start recreates them.
     */
    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
        } catch (e: InterruptedException) {
            Log.e(Constant.LOG_TAG, "Interrupted while trying to lock camera closing.$e")
        }
        backgroundThread = null
        cameraFrameHandler = null
    }
}
