/*
 * Reads the asset named by the first entry of Constant.MTCNN.CONFIG_FILES and returns its raw
 * bytes.
 */
package tw.com.renritia.sdk.scanner

import tw.com.renritia.sdk.algo.utils.FileUtils

/**
 * Model Lists First Task
 */
internal class ModelListsFirstTask {
    @Throws(Exception::class)
    suspend fun execute(): ByteArray? {
        return FileUtils.readAssetFileBytes(Constant.MTCNN.CONFIG_FILES[0])
    }
}
