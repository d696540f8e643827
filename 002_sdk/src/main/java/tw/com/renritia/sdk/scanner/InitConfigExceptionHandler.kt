/*
 * A coroutine exception handler that forwards any uncaught exception from its coroutine to
 * NetworkManager.onErrorOccurred.
 */
package tw.com.renritia.sdk.scanner

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Coroutine Exception Handler
 */
internal class InitConfigExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // If onErrorOccurred is null, the exception is dropped without any logging.
        NetworkManager.onErrorOccurred?.invoke(exception)
    }
}
