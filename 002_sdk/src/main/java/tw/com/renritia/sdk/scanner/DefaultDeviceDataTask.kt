/*
 * Reads the bundled asset SHARP_SH-Z10.conf.e as raw bytes, returning the nullable result from
 * FileUtils unchanged.
 */
package tw.com.renritia.sdk.scanner

import tw.com.renritia.sdk.algo.utils.FileUtils

/**
 * Default Device Data Task
 */
internal class DefaultDeviceDataTask {
    @Throws(Exception::class)
    suspend fun execute(): ByteArray? {
        return FileUtils.readAssetFileBytes("SHARP_SH-Z10.conf.e")
    }
}
