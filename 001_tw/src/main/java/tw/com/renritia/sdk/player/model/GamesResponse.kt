/*
 * Holds one game entry as Gson reads it from JSON; only status and data may be null, while the
 * other fields are non-null types.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName

data class GamesResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("action") val action: Int,
    @SerializedName("game_type") val game_type: Int,
    @SerializedName("game_id") val game_id: Int,
    @SerializedName("game_name") val game_name: String,
    @SerializedName("data") val data: GameResponseData?,
)
