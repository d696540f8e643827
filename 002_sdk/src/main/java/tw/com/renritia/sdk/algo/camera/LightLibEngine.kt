package tw.com.renritia.sdk.algo.camera

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.algo.interfaces.EngineResultsListener
import tw.com.renritia.sdk.algo.utils.DeviceUtil
import tw.com.renritia.sdk.scanner.CameraController
import tw.com.renritia.sdk.scanner.LigTag
import tw.com.renritia.sdk.scanner.NetworkManager
import tw.com.renritia.sdk.scanner.NetworkManager.DeviceStatus
import tw.com.renritia.sdk.scanner.SdkException

/**
 * Main engine.
 * Init → Start → Stop.
 */
class LightLibEngine private constructor() {

    enum class Status {
        START,
        STOP,
        RESTART
    }

    companion object {
        /**
         * Created eagerly with the class, so every caller shares this one engine and its state.
         */
        val instance = LightLibEngine()
    }

    internal var mStatus: Status = Status.STOP
    private var resultCallBack: EngineResultsListener? = null
    private var initialized = false

    /**
     * Read each time it is asked for, so it is there once DeviceUtil has its preferences.
     */
    internal val deviceID:String get() = DeviceUtil.getLigDeviceID()

    fun init(context: Context, initErrorHandler: EngineResultsListener? = null)
    {
        // A repeated init() is ignored entirely, including a new error handler.
        if(initialized) {
            Log.e("Algo", "SDK has init..")
            return
        }
        // A null handler keeps any listener already set.
        if(initErrorHandler!=null)
            resultCallBack = initErrorHandler

        // Network listeners are registered before initConfig() runs inside this call, so early
        // device-check or error results reach resultCallBack.
        networkTransactInit()
        cameraManagerInit(context)
        initialized = true
    }

    fun start(callBack: EngineResultsListener?) {

        if(!initialized) {
            // The start() callback is not stored yet, so this goes to the init handler, if any.
            statusCallback(SdkException.StatusCode.NOT_INITIALIZED)
            Log.e("Algo", "please call init() first...")
            return
        }

        // Replaces the init handler, so later network errors and device checks also go here.
        resultCallBack = callBack

        // The device status is checked before the START guard, so a repeated start() on an
        // unsupported device still reports a code.
        when (NetworkManager.deviceStatus) {
            DeviceStatus.NOT_SUPPORTED -> {
                statusCallback(SdkException.StatusCode.NO_SUPPORT_DEVICE)
                return
            }
            DeviceStatus.IN_PROGRESS -> {
                // Check still running: the caller gets a status code and must call start() again.
                statusCallback(SdkException.StatusCode.DEVICE_STATUS_UNKNOWN)
                return
            }
            DeviceStatus.SUPPORTED -> {
                // Device is supported, continue to load config
            }
        }

        // Check START status after validating the device status
        if(mStatus == Status.START) {
            Log.e("Algo", "please call stop first...")
            return
        }

        // Each detection is delivered on its own IO coroutine, so the listener runs off the
        // detection thread and stop() does not cancel pending deliveries.
        CameraController.manager.setOnLigTagDetected { ligtag ->
            CoroutineScope(Dispatchers.IO).launch {
                resultCallBack?.onLigtagFound(SdkException.StatusCode.TAG_DETECTED, ligtag)
            }
        }

        if (NetworkManager.configFileLoaded) {

            Log.i("Algo", "config file loaded and start to open camera")
            startCamera()
        } else {

            // The camera opens once the config arrives, unless stop() comes first, and mStatus stays
            // STOP until then.
            NetworkManager.onConfigFileLoaded = {
                Log.i("Algo", "config file loaded and start to open camera for 2nd shot")
                startCamera()
            }
        }
    }

    private fun startCamera() {
        try {

            CameraController.manager.start()

            // Set only after the camera starts, so a failed start leaves STOP and reports the
            // exception's code.
            mStatus = Status.START
        } catch(e: SdkException) {
            resultCallBack?.onLigtagFound(e.statusCode, null)
        }
    }

    fun stop()
    {
        // A start() still waiting for the config is dropped, so the camera does not open later.
        NetworkManager.onConfigFileLoaded = null
        // Otherwise stop() while stopped is a no-op.
        if(mStatus==Status.STOP) {
            Log.i("Algo", "please call start first...")
            return
        }

        CameraController.manager.stopAll()
        mStatus = Status.STOP
    }

    fun release() {
        if(!initialized) return
        // Clears the flag and releases the camera, so a later init() and start() open it again.
        initialized = false
        mStatus = Status.STOP

        CameraController.manager.release()
    }

    private fun cameraManagerInit(context: Context) {
        CameraController.manager.setup(context)
    }

    private fun networkTransactInit() {

        NetworkManager.onErrorOccurred = { throwable ->
            Log.e("Algo", "onErrorOccurred", throwable)
            statusCallback(SdkException.StatusCode.SERVER_ANOMALY)
        }

        NetworkManager.onDeviceChecked = { isSupported ->
            if (isSupported)
                statusCallback(SdkException.StatusCode.DEVICE_IS_SUPPORTED)
            else
                statusCallback(SdkException.StatusCode.NO_SUPPORT_DEVICE)
        }

        NetworkManager.initConfig()
    }


    private fun statusCallback(statusCode: SdkException.StatusCode)
    {
        // Status-only events always pass a null tag.
        resultCallBack?.onLigtagFound(statusCode, null)
    }

    fun disable() {
        // Nothing is torn down, so a later init() runs setup again.
        initialized = false
    }
}
