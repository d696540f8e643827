/*
 * A coroutine exception handler that passes uncaught exceptions from its coroutine to
 * NetworkManager.onErrorOccurred and logs their message under the Algo tag.
 */
package tw.com.renritia.sdk.scanner

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Coroutine Exception Handler
 */
internal class LoadLibConfigExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        NetworkManager.onErrorOccurred?.invoke(exception)
        // This log runs even when no callback is registered.
        Log.e("Algo", "loadLibConfig error: ${exception.message}")
    }
}
