/*
 * Builds the algorithm session for the UVC scanner on the calling coroutine, publishes it to
 * shared scanner state, and switches to the main dispatcher only for the failure callback.
 */
package tw.com.renritia.sdk.scanner.uvc

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tw.com.renritia.sdk.algolib.AlgoLib
import tw.com.renritia.sdk.scanner.SdkException

/**
 * Authenticates LiGUvcScanner using the Oculus or external UVC builder
 * variant of [AlgoLib], depending on [LiGUvcScanner.scannerMode]. Writes the
 * resulting [AlgoLib] into [LiGUvcScanner.algoLib] under
 * [LiGUvcScanner.stateLock].
 *
 * Any failure, including an empty [uvcModelId], is reported as
 * AUTHENTICATION_FAILED and the failure block is then run on the main thread.
 */
internal suspend fun startAlgoSession(
    uvcModelId:                  String,
    context:                     Context,
    productKey:                  String,
) {
    try {
        val listener = AlgoStatusListener()
        // require throws IllegalArgumentException, which the catch below handles, so an empty ID
        // ends before any builder is created.
        require(uvcModelId.isNotEmpty()) {
            "LiGUvcScanner requires a valid UVC Model ID."
        }
        val builder = AlgoLib.Builder(context, productKey)
        // Any mode other than OCULUS falls to the external UVC variant.
        if (LiGUvcScanner.scannerMode == ScannerMode.OCULUS) builder.forOculus(uvcModelId)
        else builder.forExternalUVC(uvcModelId)
        val algo = builder
            .setListener(listener)
            .build()
        // Only a fully built instance is stored; if build throws, algoLib keeps its previous
        // value.
        synchronized(LiGUvcScanner.stateLock) { LiGUvcScanner.algoLib = algo }
    } catch (e: Exception) {
        LiGUvcScanner.reportStatus(SdkException.StatusCode.AUTHENTICATION_FAILED,"startAlgoSession_exception")
        // When no failure block is set, the safe call makes reporting the only effect.
        withContext(Dispatchers.Main) { startAlgoSessionFailureBlock?.invoke() }
    }
}
