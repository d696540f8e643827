/*
 * Completes an OkHttp login call: a successful response body is parsed with Gson, and the token
 * cut from its d field is written into the scene's credential store, while failures are only
 * logged.
 */
package tw.com.renritia.sdk.player.ar

import android.util.Log

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import tw.com.renritia.sdk.player.model.NksdataLoginResponse

/**
 * Handles the response of a credential login request and stores the extracted token
 * in the scene's credential store under the credential name.
 * @see NksdataLoginResponse
 */
class ParseCredentialsCallback(private val gson: Gson, private val scene: LiGScene, private val credName: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LiGPlayerSDK", "Cloud Dead: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        // Only 2xx status codes reach the parsing branch.
        if (response.isSuccessful) {
            val responseData = response.body?.string()

            // Parse the JSON response
            val farmLoginResponseData = gson.fromJson(responseData, NksdataLoginResponse::class.java)

            // Extract the token between "success:" and ";"; a d value without "success:" stores
            // nothing.
            val token = farmLoginResponseData.d
                .substringAfter("success:", "")
                .substringBefore(";")
                .ifEmpty { return }

            // For example, a d value of "success:abc;x" stores "abc", and an existing entry under
            // this name is overwritten.
            scene.credStore[credName] = token
        }
        else
        {
            Log.e("LiGPlayerSDK", "Request failed with code ${response.code} and message ${response.message}")
            response.close()
        }
    }
}
