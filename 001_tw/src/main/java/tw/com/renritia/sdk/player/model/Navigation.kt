/*
 * Groups navigation marks and paths with a map string; missing lists default to empty.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName

data class Navigation(
    @SerializedName("marks")
    val marks: List<Mark> = emptyList(),
    @SerializedName("paths")
    val paths: List<Path> = emptyList(),
    @SerializedName("map")
    val map: String? = "",
)
