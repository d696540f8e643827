package tw.com.renritia.sdk.algo.jni

import android.util.Log
import java.nio.ByteBuffer
import tw.com.renritia.sdk.scanner.LigTag

/**
 * JNI utility for algo v2.0.0 native library
 * Handles native library loading and JNI calls
 */
object JniUtil {

    /**
     * Guards destroy() and setDeviceMappings(); decode() and getVersion() do not check it.
     */
    private var isInitialized = false

    init {
        // Runs on first access to JniUtil, before any external method can be called.
        System.loadLibrary("algojni")
    }

    /**
     * Initialize the decoder with camera intrinsics
     * @param fx Focal length X
     * @param fy Focal length Y
     * @param cx Principal point X
     * @param cy Principal point Y
     */
    fun init(fx: Double, fy: Double, cx: Double, cy: Double) {
        // Narrowed to Float to match the native signature. A repeated init() calls nativeInit
        // again.
        nativeInit(fx.toFloat(), fy.toFloat(), cx.toFloat(), cy.toFloat())
        isInitialized = true
        Log.i("Algo", "JniUtil initialized with algo v2.0.0")
    }

    /**
     * Destroy the decoder and release resources
     */
    fun destroy() {
        // destroy() before init(), or twice, does nothing.
        if (isInitialized) {
            nativeDestroy()
            isInitialized = false
            Log.i("Algo", "JniUtil destroyed")
        }
    }

    /**
     * Get the native library version
     * @return Version string
     */
    fun getVersion(): String {
        return nativeGetVersion()
    }

    /**
     * Set device ID to model mappings
     *
     * @param deviceMappings Map<DeviceId, Model> where:
     *                       - Key: device ID (int)
     *                       - Value: model, passed to native code as a byte
     * @return true if mappings set successfully, false otherwise
     */
    fun setDeviceMappings(deviceMappings: Map<Int, Int>): Boolean {
        if (!isInitialized) {
            Log.e("Algo", "JniUtil not initialized, call init() first")
            return false
        }

        Log.i("Algo", "JniUtil.setDeviceMappings called with ${deviceMappings.size} mappings: $deviceMappings")
        // A map's keys and values iterate in the same order, so deviceIds[i] pairs with models[i].
        val deviceIds = deviceMappings.keys.toIntArray()
        // Only the low 8 bits survive: 300 becomes 44, and 200 becomes -56.
        val models = deviceMappings.values.map { it.toByte() }.toByteArray()

        Log.i("Algo", "Calling nativeSetDeviceMappings with deviceIds: ${deviceIds.contentToString()}, models: ${models.contentToString()}")
        // An empty map is still passed through, as two empty arrays.
        val success = nativeSetDeviceMappings(deviceIds, models)
        Log.i("Algo", "nativeSetDeviceMappings result: $success")

        if (success) {
            Log.i("Algo", "Successfully configured ${deviceMappings.size} device mappings for early detection")
        } else {
            Log.e("Algo", "Failed to configure device mappings!")
        }

        return success
    }

    /**
     * Decode a frame and return LigTag if found
     * @param yBuf Y plane ByteBuffer
     * @param uvBuf UV plane ByteBuffer
     * @param width Frame width
     * @param height Frame height
     * @return LigTag if found, null otherwise
     */
    fun decode(yBuf: ByteBuffer, uvBuf: ByteBuffer, width: Int, height: Int): LigTag? {
        // The frame timestamp is the current system time
        val ts = System.currentTimeMillis()
        // The timestamp is the wall-clock time of this call, not the frame's capture time. The
        // result is then fetched by a separate native call.
        nativeDecodeFrame(yBuf, uvBuf, ts, width, height)
        return nativeGetLigTag()
    }

    // Native methods
    private external fun nativeInit(fx: Float, fy: Float, cx: Float, cy: Float)
    private external fun nativeDecodeFrame(
        yBuf: ByteBuffer,
        uvBuf: ByteBuffer,
        timestamp: Long,
        width: Int,
        height: Int
    )
    private external fun nativeGetLigTag(): LigTag?
    private external fun nativeDestroy()
    private external fun nativeGetVersion(): String
    private external fun nativeSetDeviceMappings(deviceIds: IntArray, models: ByteArray): Boolean
}
