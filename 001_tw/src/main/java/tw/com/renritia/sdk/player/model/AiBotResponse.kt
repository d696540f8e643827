/*
 * Carries a reply that Gson parses, mapping the snake_case JSON keys onto the four camelCase
 * properties below.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName

data class AiBotResponse(
    @SerializedName("recognized_text")
    val recognizedText: String,

    @SerializedName("response_text")
    val responseText: String,

    @SerializedName("audio_url")
    val audioUrl: String,

    @SerializedName("base64_tts")
    val base64Tts: String
)
