/*
 * Runs a USB UVC camera as one process-wide scanner. A USBMonitor listener asks permission for
 * video devices. On connect it opens an AlgoLib session and starts LigUvcDriver. Each frame is
 * split into NV21 planes, run through AlgoLib and, when a pattern is found, published as a LigTag.
 * tryStartSession joins two asynchronous paths: the control block stored by start(ctrlBlock) and
 * the session opened on the IO scope. Streaming begins only when both exist. initialize must come
 * first, because onConnect returns early without the stored product key.
 */
package tw.com.renritia.sdk.scanner.uvc

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.util.Log
import android.view.SurfaceHolder
import com.serenegiant.usb.PermissionCallback
import com.serenegiant.usb.USBMonitor
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.algolib.AlgoFrame
import tw.com.renritia.sdk.algolib.AlgoLib
import tw.com.renritia.sdk.algolib.AlgoProcessResult
import tw.com.renritia.sdk.algolib.RawLigTag
import tw.com.renritia.sdk.scanner.LigTag
import tw.com.renritia.sdk.scanner.SdkException
import tw.com.renritia.sdk.scanner.SdkException.StatusCode
import tw.com.renritia.sdk.scanner.Vector3

/**
 * LiG UVC Scanner SDK.
 *
 * Quick start:
 * 1. [initialize] with your [Context] and productKey once at startup.
 * 2. Call [start] with a [USBMonitor.UsbControlBlock] to begin scanning.
 * 3. Call [stop] to end the session.
 * 4. Call [destroy] to release all resources.
 */
object LiGUvcScanner {

    private const val TAG = "LiGUvcScanner"

    /**
     * Writes to the state go through stateLock. isScanning and isInitialized read it under the
     * same lock, so callers on other threads see a consistent value.
     */
    private enum class ScannerState {
        IDLE,           // no algo session open
        INITIALIZING,   // algo session being opened
        READY,          // algo ready, waiting for camera start()/stop()
        RUNNING         // camera actively streaming and processing
    }

    // region Internal State
    private var state = ScannerState.IDLE
    /**
     * Guards state, usbControlBlock and currentModelId, plus some reads and writes of algoLib.
     * Each critical section is kept short so that no driver or AlgoLib call runs while the lock is
     * held.
     */
    private val stateLock = Any()
    /**
     * SupervisorJob keeps one failed session launch from cancelling the scope. destroy cancels
     * this scope and replaces it, so later launches still run.
     */
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // endregion

    // region USB UVC Camera
    private var algoLib: AlgoLib? = null
    /**
     * Set by start(ctrlBlock) and cleared by stop and destroy. While it is null, tryStartSession
     * aborts.
     */
    private var usbControlBlock: USBMonitor.UsbControlBlock? = null
    /**
     * Holds the names of devices that already have a permission request. It is shared between USB
     * callbacks, so it is synchronized. A name is removed on detach, cancel or denial so that the
     * device can be asked again.
     */
    private val requestedPermissions: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private var usbMonitor: USBMonitor? = null
    /**
     * Makes bind idempotent: register runs once until unbind clears the flag.
     */
    private var usbMonitorRegistered = false
    // endregion

    // region Frame Processing
    private val cameraDriverFrameHandler:(ByteBuffer, Int, Int)->Unit = { frame, width, height ->
        processFrame(frame, width, height)
    }

    /**
     * Driver errors are reported as NO_CAMERA. They skip reportStatus and go straight to the
     * listener, with no log line.
     */
    private val cameraDriverStatusHandler:(Exception)->Unit = { _ ->
        onStatusReported?.invoke(StatusCode.NO_CAMERA)
    }
    /**
     * Built once when the object is first used. It is never recreated, not even by destroy.
     */
    private val cameraDriver = LigUvcDriver(cameraDriverFrameHandler, cameraDriverStatusHandler)
    // endregion

    // === Output ===
    @JvmStatic
    var onLigtagFound: ((LigTag) -> Unit)? = null
    @JvmStatic
    var onStatusReported: ((StatusCode) -> Unit)? = null

    /**
     * With no replay and one extra slot that drops the oldest value, tryEmit on a frame thread
     * never suspends or fails. A slow collector sees only the newest tag, and a late subscriber
     * gets nothing from the past.
     */
    private val _ligTagFlow = MutableSharedFlow<LigTag>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val ligTagFlow: SharedFlow<LigTag> = _ligTagFlow.asSharedFlow()

    // === Storage ===
    var accessToken: String? = null
        /**
         * Copied from AlgoLib after each session opens. It is null until then, and LigTag gets an
         * empty string in its place.
         */
        private set
    /**
     * Stays null until a session has opened. While it is null, the start and stop scan logs are
     * skipped.
     */
    private var sdkApplicationId: Int? = null
    /**
     * Reset on each successful camera start, so reportScanRecord fires at most once per streaming
     * session, for the first ready tag.
     */
    @Volatile private var hasReportedScan: Boolean = false
    /**
     * Empty until initialize runs. getUUID returns it as is.
     */
    private var deviceId: String = ""

    // === Flags ===
    fun isScanning(): Boolean = synchronized(stateLock) { state == ScannerState.RUNNING }
    fun isInitialized(): Boolean = synchronized(stateLock) { state == ScannerState.READY || state == ScannerState.RUNNING }


    // === Shared ===
    private var appContext: Context? = null
    private var storedProductKey: String? = null
    /**
     * Compared with scannerMode.name in onConnect, so a reconnect in the same mode reuses the open
     * session.
     */
    private var currentModelId: String? = null  // null = not yet initialized
    private var scannerMode: ScannerMode = ScannerMode.UVC
    private val frameProcessing = AtomicBoolean(false)

    // === Common Methods ===

    /**
     * Initializes the UVC scanner SDK.
     *
     * Stores the application context, product key and mode, resets the state
     * to [ScannerState.IDLE] and registers the USB monitor via [bind].
     *
     * @param context    App context.
     * @param productKey Product key for device authorization.
     * @param mode       Scanner mode. Default is [ScannerMode.UVC].
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, productKey: String, mode: ScannerMode = ScannerMode.UVC) {
        Log.d(TAG, "initialize() mode=$mode currentModelId=$currentModelId state=$state")
        appContext = context.applicationContext
        storedProductKey = productKey
        scannerMode = mode
        // The device id is captured once per initialize call, not on each getUUID call.
        deviceId = AlgoLib.getUUID(context)
        synchronized(stateLock) { state = ScannerState.IDLE }
        // Registering here means a camera already plugged in can raise onAttach and onConnect
        // right away. The fields set above must be in place first.
        bind(context)
    }

    /**
     * Opens the algorithm session for [uvcModelId].
     * Transitions state to [ScannerState.INITIALIZING].
     */
    internal fun startAlgoSession(context: Context, productKey: String, uvcModelId: String) {
        Log.d(TAG, "startAlgoSession() uvcModelId=$uvcModelId")
        synchronized(stateLock) {
            // currentModelId is set before the launch, so a second onConnect during initialization
            // does not open a second session.
            state = ScannerState.INITIALIZING
            currentModelId = uvcModelId
        }
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e(TAG, "bind algoLib error: $exception")
            // A session that fails to open is reported, and the state is reset so a later connect
            // retries.
            synchronized(stateLock) {
                state = ScannerState.IDLE
                currentModelId = null
            }
            reportStatus((exception as? SdkException)?.statusCode ?: StatusCode.AUTHENTICATION_FAILED, "startAlgoSession_exception")
        }
        scope.launch(handler) {
            // Any earlier session is released before the new one opens, so only one AlgoLib
            // instance is live at a time.
            algoLib?.destroy()
            algoLib = null
            AlgoLib.openSessionStatic(context, productKey, uvcModelId, null).also { lib ->
                algoLib = lib
            }
            synchronized(stateLock) {
                state = ScannerState.READY
            }
            // These are filled only after READY is set. A camera start in between would skip the
            // start scan log, because sdkApplicationId is still null.
            sdkApplicationId = AlgoLib.getSdkApplicationId(context)
            accessToken = algoLib?.accessToken
            // This covers the case where start(ctrlBlock) arrived before the session was ready:
            // the camera now starts once the session exists. If the control block is still
            // missing, this returns and the later start(ctrlBlock) does the work.
            tryStartSession()
        }
    }

    /**
     * The listener captures appCtx from the first call. Later calls only re-register after an
     * unbind.
     */
    fun bind(context: Context) {
        val appCtx = context.applicationContext
        if (usbMonitor == null) {
            usbMonitor = USBMonitor(
                context,
                object : USBMonitor.OnDeviceConnectListener {
                    override fun onAttach(device: UsbDevice?) {
                        Log.d(TAG, "onAttach ${usbLabel(device)}")
                        // Non-video devices are ignored, so the scanner never asks permission for
                        // unrelated USB hardware.
                        if (device == null || !isUvcDevice(device)) return
                        // Ask for permission only once per device
                        if (requestedPermissions.add(device.deviceName)) {
                            usbMonitor?.requestPermission(device)
                        }
                    }

                    override fun onDettach(device: UsbDevice?) {
                        Log.d(TAG, "onDettach ${usbLabel(device)}")
                        device?.let { requestedPermissions.remove(it.deviceName) }
                        // After a detach the scanner ends in IDLE, whatever state it was in
                        // before.
                        resetState()
                    }

                    override fun onConnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?, createNew: Boolean) {
                        Log.d(TAG, "onConnect ${usbLabel(device)}")
                        if (ctrlBlock == null) return
                        // With no product key, no session or stream starts. This is the case
                        // before initialize.
                        val productKey = storedProductKey ?: return
                        val modelId = scannerMode.name
                        // The mode name serves as the model id. A new session opens only when the
                        // mode differs from the one already open.
                        if (currentModelId != modelId) {
                            startAlgoSession(appCtx, productKey, modelId)
                        }
                        // This runs at once, even while the session is still opening.
                        // tryStartSession then aborts on algoLib, and the launched coroutine
                        // retries it when the session is ready.
                        start(ctrlBlock)
                    }

                    override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                        Log.d(TAG, "onDisconnect ${usbLabel(device)}")
                        // stop does nothing unless the scanner is RUNNING, so a disconnect before
                        // streaming leaves the state unchanged.
                        stop()
                    }

                    override fun onCancel(device: UsbDevice?) {
                        Log.d(TAG, "onCancel ${usbLabel(device)}")
                        device?.let { requestedPermissions.remove(it.deviceName) }
                    }
                },
                object : PermissionCallback {
                    override fun onPermissionResult(device: UsbDevice?, granted: Boolean) {
                        Log.d(TAG, "permission granted=$granted ${usbLabel(device)}")
                        // Only a denial clears the entry. A granted device stays in the set, so a
                        // repeated attach does not ask again.
                        if (!granted) {
                            device?.let { requestedPermissions.remove(it.deviceName) }
                        }
                    }
                }
            )
        }
        if (!usbMonitorRegistered) {
            usbMonitor?.register()
            usbMonitorRegistered = true
        }
    }

    fun unbind() {
        if (usbMonitorRegistered) {
            usbMonitor?.unregister()
            usbMonitorRegistered = false
        }
        // The monitor is destroyed and nulled, so the next bind builds a new one with a new
        // listener.
        usbMonitor?.destroy()
        usbMonitor = null
    }


    private fun usbLabel(device: UsbDevice?): String {
        if (device == null) return "device=null"
        return "vid=${device.vendorId} pid=${device.productId} class=${device.deviceClass} " +
                "sub=${device.deviceSubclass} proto=${device.deviceProtocol} name=${device.deviceName}"
    }

    @SuppressLint("WrongConstant")
    private fun isUvcDevice(device: UsbDevice): Boolean {
        // MISC-class devices are accepted without looking at their interfaces. Per-interface
        // devices pass only if at least one interface is video class. For example, a hub with no
        // video interface returns false.
        if (device.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
            device.deviceClass == UsbConstants.USB_CLASS_MISC
        ) return true
        if (device.deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
            for (i in 0 until device.interfaceCount) {
                if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO) return true
            }
        }
        return false
    }

    /**
     * No-op. To start streaming, pass a [USBMonitor.UsbControlBlock] to [start].
     */
    fun start() {
    }

    // Synchronized on the scanner, not stateLock, so two callers never start the driver twice.
    @Synchronized
    private fun tryStartSession() {
        // Both values are copied under the lock. The checks that follow run on local snapshots
        // while other threads may keep changing the fields.
        val ctrlBlock = synchronized(stateLock) { usbControlBlock }
        val lib = synchronized(stateLock) { algoLib }
        Log.d(TAG, "tryStartSession() ctrlBlock=${ctrlBlock != null} algoLib=${lib != null} isReady=${lib?.isReady()} state=$state")
        if (ctrlBlock == null) {
            Log.d(TAG, "tryStartSession() aborted: ctrlBlock is null")
            return
        }
        if (lib == null || !lib.isReady()) {
            Log.d(TAG, "tryStartSession() aborted: algoLib not ready (lib=${lib != null}, isReady=${lib?.isReady()})")
            return
        }
        // A session without camera parameters cannot start the driver, so the scanner stays READY.
        val params = lib.getConfiguredCameraParams() ?: run {
            Log.d(TAG, "tryStartSession() aborted: configuredCameraParams is null")
            return
        }
        // The RUNNING check comes after the earlier checks, and the lock is released before the
        // driver starts; the method itself is synchronized, so a second call waits for this one.
        synchronized(stateLock) {
            if (state == ScannerState.RUNNING) {
                Log.d(TAG, "tryStartSession() aborted: already RUNNING")
                return
            }
        }
        Log.d(TAG, "tryStartSession() calling cameraDriver.start() params=${params.width}x${params.height} exposure=${params.exposure}")
        // This runs outside stateLock, so the frame and status callbacks it may trigger never wait
        // on the lock.
        val started = cameraDriver.start(ctrlBlock, params)
        Log.d(TAG, "tryStartSession() cameraDriver.start() returned: $started")
        if (started) {
            // Cleared before state becomes RUNNING, so the first ready tag of this session is
            // reported.
            hasReportedScan = false
            synchronized(stateLock) { state = ScannerState.RUNNING }
            reportStatus(StatusCode.SCANNER_STARTED, "camera_started")
            val ctx = appContext
            val id = sdkApplicationId
            if (ctx != null && id != null) {
                // The start log passes 0 here; stop passes 1 for the matching stop log.
                TelemetryManager.reportScanLog(0, id, ctx, accessToken)
            }
        }
    }

    fun start(ctrlBlock: USBMonitor.UsbControlBlock) {
        synchronized(stateLock) { usbControlBlock = ctrlBlock }
        tryStartSession()
    }

    /**
     * Stops the active camera session.
     *
     * Calls [LigUvcDriver.stop] to release the camera, then transitions state
     * back to [ScannerState.READY] and fires [StatusCode.SCANNER_STOPPED].
     */
    @JvmStatic
    fun stop() {
        // Only a RUNNING scanner is stopped. Calls in IDLE, INITIALIZING or READY return without a
        // status event.
        val shouldStop = synchronized(stateLock) { state == ScannerState.RUNNING }
        if (!shouldStop) return
        val ctx = appContext
        val id = sdkApplicationId
        if (ctx != null && id != null) {
            TelemetryManager.reportScanLog(1, id, ctx, accessToken)
        }
        cameraDriver.stop()
        // Clearing the control block means a later tryStartSession, such as one from a finishing
        // session launch, cannot restart the camera. A new start(ctrlBlock) is needed.
        synchronized(stateLock) { usbControlBlock = null }
        synchronized(stateLock) { state = ScannerState.READY }
        reportStatus(StatusCode.SCANNER_STOPPED, "camera_stopped")
    }


    /**
     * Releases all SDK resources and resets the state machine.
     */
    @JvmStatic
    fun destroy() {
        // The driver is stopped before the session is released, which keeps AlgoLib from being
        // destroyed while the driver is still running.
        cameraDriver.destroy()

        algoLib?.destroy()

        synchronized(stateLock) {
            algoLib           = null
            currentModelId    = null
            usbControlBlock   = null
            state             = ScannerState.IDLE
        }
        requestedPermissions.clear()
        unbind()
        // Cancel the current scope; create a fresh one for next initialize()
        scope.cancel()
        // Callbacks are cleared last, so events raised during teardown still reach the old
        // listeners.
        scope             = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        onLigtagFound      = null
        onStatusReported   = null
    }

    /**
     * Attaches the Activity Surface so the camera frames render on screen.
     * Call this when [SurfaceHolder.Callback.surfaceCreated] fires.
     */
    fun setPreviewDisplay(holder: SurfaceHolder) {
        cameraDriver.setPreviewDisplay(holder)
    }

    /**
     * Stops the camera and resets the SDK to IDLE without a full [destroy].
     */
    private fun resetState() {
        // algoLib and currentModelId are kept. If a device with the same mode reattaches,
        // onConnect skips reopening the session, while the state reads IDLE.
        stop()
        synchronized(stateLock) { state = ScannerState.IDLE }
    }


    private fun reportStatus(status: StatusCode, reason: String) {
        Log.d(TAG, "reportStatus: ${status.name} reason=$reason")
        onStatusReported?.invoke(status)
    }


    /**
     * Processes a single UVC camera frame through [AlgoLib] and emits a [LigTag] if detected.
     *
     * Steps:
     * 1. Splits the NV21 frame into Y-plane and UV-plane [ByteBuffer]s
     *    via [ByteBuffer.slice].
     * 2. Calls [AlgoLib.processFrame] with [AlgoFrame.YuvFormat.NV21].
     * 3. On [AlgoProcessResult.Success] with a valid [RawLigTag] pattern, wraps the
     *    result in [LigTag] and emits via [_ligTagFlow] and [onLigtagFound].
     */

    private fun processFrame(frame: ByteBuffer, width: Int, height: Int) {
        // algoLib is read here without stateLock. A frame that arrives while no session exists is
        // dropped.
        val lib = algoLib ?: return
        try {
            // Slice out Y plane: [0, width*height)
            frame.clear()
            // clear resets position and limit, so the slices are correct whatever an earlier
            // consumer left behind. For 640x480 the Y slice covers bytes 0 to 307199, and the UV
            // slice runs from 307200 to capacity.
            frame.position(0)
            frame.limit(width * height)
            val yBuf = frame.slice()

            // Slice out UV plane: [width*height, capacity)
            frame.limit(frame.capacity())
            // The limit is raised before the position moves. Otherwise a position past the old
            // limit would throw.
            frame.position(width * height)
            val uvBuf = frame.slice()

            // Both row strides are width, so the planes must be packed with no padding at row
            // ends. The slices share memory with the driver's buffer and are not copies.
            val result = lib.processFrame(
                yBuf,
                uvBuf,
                width,
                height,
                width,
                width,
                AlgoFrame.YuvFormat.NV21,
                System.currentTimeMillis()
            )
            // Any exception here, including one thrown by a callback, lands in the catch below and
            // drops only this frame.
            handleProcessResult(result, lib, width, height)
        } catch (_: Exception) {
            // Frame dropped
        }
    }

    private fun handleProcessResult(
        result: AlgoProcessResult,
        lib: AlgoLib,
        width: Int,
        height: Int
    ) {
        if (result !is AlgoProcessResult.Success) {
            return
        }

        // The tag comes from lib.detection, not from the Success value, so the result and the tag
        // are read separately.
        val rawTag = lib.detection ?: return

        if (!rawTag.isNoPattern()) {
            // Zero dimensions fall back to 1 to avoid dividing by zero
            val h = if (height == 0) 1 else height
            val w = if (width == 0) 1 else width

            // The x value is divided by height, and the y value is doubled and divided by width.
            val ligTag = LigTag(
                rawTag.markerX / h,
                rawTag.markerY * 2 / w,
                rawTag.deviceId,
                Vector3(rawTag.rx, rawTag.ry, rawTag.rz),
                Vector3(rawTag.tx, rawTag.ty, rawTag.tz),
                rawTag.codes,
                rawTag.codeIndex,
                accessToken ?: ""
            )
            // Only a tag for which isReady is true counts toward the one scan record per
            // session. Tags that are not ready are still emitted.
            if (ligTag.isReady && !hasReportedScan) {
                hasReportedScan = true
                TelemetryManager.reportScanRecord(rawTag.codes, ligTag.codeIndex, accessToken)
            }
            // Each detected pattern is emitted on every frame it appears in, not only on the first
            // one. Both outputs fire on the frame thread.
            _ligTagFlow.tryEmit(ligTag)
            onLigtagFound?.invoke(ligTag)
        }
    }


    /**
     * Returns the id captured by the most recent initialize call.
     */
    fun getUUID(): String = deviceId

}
