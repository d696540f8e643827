/*
 * The UVC scanner's algorithm session, built from the scanner's own parts. openSessionStatic sends
 * the same licence request as LiGScanner; only once it is granted does it load the camera profile
 * that the config server holds for the model id (downloaded and decrypted as the scanner's device
 * profile) and hand its intrinsics to the decoder. processFrame decodes one frame with JniUtil and
 * keeps the tag found as detection.
 */
package tw.com.renritia.sdk.algolib

import android.content.Context
import android.util.Base64
import java.nio.ByteBuffer
import org.json.JSONObject
import tw.com.renritia.sdk.algo.jni.JniUtil
import tw.com.renritia.sdk.algo.utils.AuthUtil
import tw.com.renritia.sdk.algo.utils.DeviceUtil
import tw.com.renritia.sdk.algo.utils.SystemUtil
import tw.com.renritia.sdk.scanner.Constant.NetworkManager.ConfigType
import tw.com.renritia.sdk.scanner.NetworkManager
import tw.com.renritia.sdk.scanner.SdkException
import tw.com.renritia.sdk.scanner.SdkException.StatusCode
import tw.com.renritia.sdk.scanner.uvc.BuildConfig

class AlgoLib internal constructor(
    val accessToken: String,
    private val cameraParams: ConfiguredCameraParams,
) {
    /**
     * The tag found in the last processed frame, or null when the frame held none.
     */
    var detection: RawLigTag? = null
        private set
    @Volatile private var destroyed = false

    fun isReady(): Boolean = !destroyed

    fun getConfiguredCameraParams(): ConfiguredCameraParams = cameraParams

    /**
     * The decoder reads packed planes (row strides equal to the width) and stamps the frame with
     * its own time.
     */
    fun processFrame(
        y: ByteBuffer, uv: ByteBuffer, width: Int, height: Int, yRowStride: Int, uvRowStride: Int,
        format: AlgoFrame.YuvFormat, timestampMs: Long,
    ): AlgoProcessResult {
        detection = JniUtil.decode(y, uv, width, height)?.let {
            // The decoder's LigTag holds its place in the frame (0..1); the marker is in pixels.
            RawLigTag(
                it.coordinateX * width, it.coordinateY * height, it.deviceId,
                it.rotation.x, it.rotation.y, it.rotation.z,
                it.translation.x, it.translation.y, it.translation.z,
                ByteArray(it.codes.size) { i -> it.codes[i].toByte() }, it.ligtagIndex
            )
        }
        return AlgoProcessResult.Success
    }

    fun destroy() {
        destroyed = true
        JniUtil.destroy()
    }

    companion object {
        /**
         * From the last granted licence request; null until one is granted.
         */
        private var sdkApplicationId: Int? = null

        /**
         * The same stable id as the scanner's (kept in its preferences).
         */
        fun getUUID(context: Context): String {
            DeviceUtil.initWithContext(context)
            return DeviceUtil.getLigDeviceID()
        }

        fun getSdkApplicationId(context: Context): Int? = sdkApplicationId

        /**
         * Throws SdkException(AUTHENTICATION_FAILED) when the licence server refuses; the listener
         * hears the licence answer first.
         */
        suspend fun openSessionStatic(
            context: Context, productKey: String, modelId: String, listener: ((StatusCode) -> Unit)?,
        ): AlgoLib {
            val payload = JSONObject()
                .put("version", 2)
                .put("client", getUUID(context))
                .put("product_key", productKey)
                .put("device", JSONObject().put("brand", SystemUtil.deviceBrand)
                    .put("model", SystemUtil.systemModel).put("osVersion", SystemUtil.systemVersion))
                .put("platform", JSONObject().put("android", JSONObject()
                    .put("application_id", context.packageName).put("apk_signature_sha1", "")))
                .put("sdk", JSONObject().put("version", BuildConfig.SCANNER_SDK_VERSION)
                    .put("scanner", JSONObject().put("available", 200).put("version", BuildConfig.SCANNER_SDK_VERSION)))
            val result = NetworkManager.authenticate(
                Base64.encodeToString(AuthUtil.aesEncrypt(payload.toString()), Base64.NO_WRAP)
            )
            listener?.invoke(if (result != null) StatusCode.AUTHENTICATION_OK else StatusCode.AUTHENTICATION_FAILED)
            if (result == null) throw SdkException(StatusCode.AUTHENTICATION_FAILED.value)
            sdkApplicationId = result.sdkApplicationId
            return openSession(result.accessToken, modelId)
        }

        /**
         * Opens the session for a granted token: the model's camera profile (a 404 throws
         * CONFIG_FILE_ERROR) sets the decoder's intrinsics and the camera's size and exposure.
         */
        internal suspend fun openSession(accessToken: String, modelId: String): AlgoLib {
            val file = NetworkManager.downloadFile(
                "https://api.sdk-vendor.example/sdk-file/${ConfigType.MODEL.value}/$modelId.conf.e"
            )
            val profile = JSONObject(
                file?.let { AuthUtil.decryptConfigFile(it) }
                    ?: throw SdkException(StatusCode.CONFIG_FILE_ERROR.value)
            )
            val inner = profile.getJSONObject("Innerparameter")
            JniUtil.init(inner.getDouble("fx"), inner.getDouble("fy"), inner.getDouble("cx"), inner.getDouble("cy"))
            val size = profile.getJSONObject("Sizeparameter")
            return AlgoLib(
                accessToken,
                ConfiguredCameraParams(
                    size.getInt("width"), size.getInt("height"),
                    profile.getJSONObject("Exposureparameter").getDouble("default").toFloat()
                )
            )
        }
    }
}
