/*
 * OkHttp interceptor that sends the same request again until a response is successful or
 * maxRetries extra attempts are used, logging each IOException instead of throwing it.
 */
package tw.com.renritia.sdk.player.model

import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor(private val maxRetries: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var retryCount = 0
        var response: Response? = null
        val request = chain.request()

        try {
            response = chain.proceed(request)
        } catch (e: IOException) {
            Log.e("RetryInterceptor", "Request failed: ${e.message}")
        }

        // With maxRetries 2 and every attempt failing, the request goes out three times; zero or
        // negative sends it once.
        while ((response == null || !response.isSuccessful) && retryCount < maxRetries) {
            response?.body?.close() // Close the previous response body if there is one
            retryCount++
            try {
                response = chain.proceed(request)
            } catch (e: IOException) {
                Log.e("RetryInterceptor", "Request failed: ${e.message}")
                response = null
            }
        }

        // A last unsuccessful response is returned as is.
        return response ?: throw IOException("Request failed after $maxRetries retries.")
    }
}
