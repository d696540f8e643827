/*
 * Completes loadScenes: the body is read as a CoordinateSystemResponse, its coordinate system
 * replaces the context's one and, when there is one (an unknown light has none), is handed to
 * result, on OkHttp's callback thread, as load does. A failed call is only printed; an error
 * status or an empty body changes nothing.
 */
package tw.com.renritia.sdk.player.ar

import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import tw.com.renritia.sdk.player.model.CoordinateSystem
import tw.com.renritia.sdk.player.model.CoordinateSystemResponse

class LoadScenesCallback(
    private val sceneContext: SceneFormContext,
    private val result: (CoordinateSystem) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        println("Dead $e")
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()

        val cr = Gson().fromJson(json, CoordinateSystemResponse::class.java)
        // An error status or an empty body keeps the stored coordinate system, as load does.
        if (!response.isSuccessful || cr == null) return

        sceneContext.coordinateSystem = cr.coordinateSystem

        cr.coordinateSystem?.let(result)
    }
}
