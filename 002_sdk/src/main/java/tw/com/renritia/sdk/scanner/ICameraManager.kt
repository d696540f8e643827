/*
 * Declares a camera source that is set up with a context, started, stopped and released, takes a
 * CameraConfig, reports a Size, and passes detected LigTag values to a registered callback.
 */
package tw.com.renritia.sdk.scanner

import android.content.Context
import android.util.Size

import tw.com.renritia.sdk.algo.jni.CameraConfig

interface ICameraManager {
    fun setup(context: Context)
    fun start()
    fun stopAll()
    fun release()
    fun setCameraConfig(cameraConfig: CameraConfig)
    fun getSize(): Size
    fun setOnLigTagDetected(onLigTagDetected: (LigTag) -> Unit)
}
