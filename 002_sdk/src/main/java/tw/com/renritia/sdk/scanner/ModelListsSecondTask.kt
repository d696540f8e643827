/*
 * Reads the asset named by the second entry of Constant.MTCNN.CONFIG_FILES and returns its raw
 * bytes.
 */
package tw.com.renritia.sdk.scanner

import tw.com.renritia.sdk.algo.utils.FileUtils

/**
 * Model Lists Second Task
 */
internal class ModelListsSecondTask {
    @Throws(Exception::class)
    suspend fun execute(): ByteArray? {
        return FileUtils.readAssetFileBytes(Constant.MTCNN.CONFIG_FILES[1])
    }
}
