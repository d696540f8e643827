/*
 * Completes gamesReset, which has no result for the caller: the outcome is only logged.
 */
package tw.com.renritia.sdk.player.ar

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GamesResetCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LiGPlayerSDK", "Games reset failed: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            Log.d("LiGPlayerSDK", "Games reset: ${response.code} ${response.body?.string()}")
        }
    }
}
