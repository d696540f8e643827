/*
 * Loads the algorithm configuration concurrently. Four model sources, label data and default
 * device data run as async jobs, while camera parameters load in a separately launched job whose
 * failures go to the given handler. Results are passed to NetworkManager.loadConfigData in a fixed
 * order: models, then label, then device type. The loaded flag and callback fire only once all of
 * these have returned.
 */
package tw.com.renritia.sdk.scanner

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.algo.utils.FileUtils

suspend fun CoroutineScope.loadLibConfig(
    coroutineExceptionHandler: CoroutineExceptionHandler
) {

    val modelLists = listOf(
        async { ModelListsFirstTask().execute() },
        async { ModelListsSecondTask().execute() },
        async { FileUtils.readAssetFileBytes(Constant.MTCNN.CONFIG_FILES[2]) },
        async { FileUtils.readAssetFileBytes(Constant.MTCNN.CONFIG_FILES[3]) }
    )
    val labelData = async { LabelDataTask().execute() }
    val defaultDeviceData = async { DefaultDeviceDataTask().execute() }

    launch(coroutineExceptionHandler) { LoadCameraParamsTask().execute() }

    // Models are checked in list order, and the first false result throws, so later entries are
    // never passed on.
    modelLists.forEach { configAsync ->
        if (!NetworkManager.loadConfigData(configAsync, Constant.NetworkManager.ConfigType.MODEL))
            throw SdkException(SdkException.StatusCode.CONFIG_FILE_ERROR.value)
    }

    NetworkManager.loadConfigData(
        labelData,
        Constant.NetworkManager.ConfigType.LABEL
    ).also {
        if (!it) throw SdkException(SdkException.StatusCode.CONFIG_FILE_ERROR.value)
    }

    // The result is not checked, so a false result for device data still lets loading finish.
    NetworkManager.loadConfigData(
        defaultDeviceData,
        Constant.NetworkManager.ConfigType.TYPE
    )

    Log.i("Algo", "Algo Config is loaded.")
    NetworkManager.configFileLoaded = true
    NetworkManager.onConfigFileLoaded?.invoke()
}
