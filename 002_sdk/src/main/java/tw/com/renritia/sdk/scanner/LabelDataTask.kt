/*
 * Reads the bundled asset label.conf.e as raw bytes, returned as FileUtils gives them.
 */
package tw.com.renritia.sdk.scanner

import tw.com.renritia.sdk.algo.utils.FileUtils

/**
 * Label Data Task
 */
internal class LabelDataTask {
    @Throws(Exception::class)
    suspend fun execute(): ByteArray? {
        return FileUtils.readAssetFileBytes("label.conf.e")
    }
}
