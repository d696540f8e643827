/*
 * Completes callGameAPI: the body is read as a GamesResponse and wrapped in a Game, which goes to
 * the caller's onSuccess and to the context's gameListener, on OkHttp's callback thread. An
 * unsuccessful status or a failed call is only logged.
 */
package tw.com.renritia.sdk.player.ar

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import tw.com.renritia.sdk.player.model.Game
import tw.com.renritia.sdk.player.model.GamesResponse

class CallGameApiCallback(
    private val onSuccess: ((Game) -> Unit)?,
    private val sceneContext: SceneFormContext
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LiGPlayerSDK", "Game API failed: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        if (!response.isSuccessful) {
            Log.e("LiGPlayerSDK", "Game API failed with code ${response.code}: $json")
            return
        }
        val game = Game(Gson().fromJson(json, GamesResponse::class.java))
        onSuccess?.invoke(game)
        sceneContext.gameListener?.invoke(game)
    }
}
