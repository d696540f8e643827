/*
 * Completes userProfile: the body is read as a UserProfileResponse and its user is handed to
 * onSuccess on OkHttp's callback thread. A response without a user, or a failed call, is only
 * logged.
 */
package tw.com.renritia.sdk.player.ar

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import tw.com.renritia.sdk.player.model.LightenARUser
import tw.com.renritia.sdk.player.model.UserProfileResponse

class UserProfileCallback(private val onSuccess: (LightenARUser) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LiGPlayerSDK", "User profile failed: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val user = Gson().fromJson(json, UserProfileResponse::class.java)?.user
        if (user != null) {
            onSuccess(user)
        } else {
            Log.e("LiGPlayerSDK", "User profile: code ${response.code}, body $json")
        }
    }
}
