/*
 * Loads camera parameters for the device brand through NetworkManager, then picks a fallback: a
 * fixed camera size when the device is not reported supported, or disabling the engine on a
 * config-file error.
 */
package tw.com.renritia.sdk.scanner

import android.util.Log
import tw.com.renritia.sdk.algo.camera.LightLibEngine
import tw.com.renritia.sdk.algo.jni.CameraConfig
import tw.com.renritia.sdk.algo.utils.DeviceUtil

/**
 * Load Camera Params Task
 */
internal class LoadCameraParamsTask {
    @Throws(Exception::class)
    suspend fun execute() {
        try {
            NetworkManager.loadCameraParams(
                Constant.NetworkManager.ConfigType.TYPE,
                DeviceUtil.deviceBrand
            )
            // Any status other than SUPPORTED gets a fixed 3840x2160 camera config.
            if (NetworkManager.deviceStatus != NetworkManager.DeviceStatus.SUPPORTED) {
                val cameraConfig = CameraConfig()
                cameraConfig.width = 3840
                cameraConfig.height = 2160
                CameraController.manager.setCameraConfig(cameraConfig)
            }
        } catch (sdkException: SdkException) {
            // SdkExceptions with any other code end here with no log or callback.
            if (sdkException.code == SdkException.StatusCode.CONFIG_FILE_ERROR.value) {
                NetworkManager.deviceStatus = NetworkManager.DeviceStatus.NOT_SUPPORTED
                NetworkManager.onDeviceChecked?.invoke(false)
                LightLibEngine.instance.disable()
            }
        } catch (exception: Exception) {
            // Other exceptions are logged and not rethrown, so execute() returns normally.
            Log.e(
                "Algo",
                "loadCameraParams (${DeviceUtil.deviceBrand}) error: ${exception.message}"
            )
        }
    }
}
