/*
 * Holds six float values that Gson reads under the same JSON keys; any key missing from the JSON
 * leaves its field at zero.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName

data class Path(
        @SerializedName("fx") val fx: Float = 0f,
        @SerializedName("fy") val fy: Float = 0f,
        @SerializedName("fz") val fz: Float = 0f,
        @SerializedName("tx") val tx: Float = 0f,
        @SerializedName("ty") val ty: Float = 0f,
        @SerializedName("tz") val tz: Float = 0f
)
