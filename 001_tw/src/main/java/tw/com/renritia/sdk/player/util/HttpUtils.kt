/*
 * Bridges OkHttp's enqueued calls to coroutines: executeRequest suspends until the call answers.
 */
package tw.com.renritia.sdk.player.util

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object HttpUtils {
    /**
     * Enqueues the call and resumes with its response, which the caller must close, or throws the
     * call's IOException. Cancelling the waiting coroutine cancels the call.
     */
    suspend fun executeRequest(call: Call): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }
        })
    }
}
