/*
 * Completes logsAPI, which has no result for the caller: the outcome is only logged.
 */
package tw.com.renritia.sdk.player.ar

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LogsCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LiGPlayerSDK", "Logs failed: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            Log.d("LiGPlayerSDK", "Logs: ${response.code} ${response.body?.string()}")
        }
    }
}
