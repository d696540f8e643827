/*
 * Holds one AR scene as Gson reads it, mapping snake_case JSON keys onto fields with
 * SerializedName. Every field is nullable or has a default, so a scene missing keys still
 * deserializes. The asLiGScene method hands the scene to the runtime LiGScene.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import tw.com.renritia.sdk.player.ar.LiGScene
import tw.com.renritia.sdk.player.model.arObject.arEvents.ArAction

/**
 * The actions and credentials fields have no SerializedName, so their JSON keys must match the
 * field names exactly. When the key is absent, isIntegratedBluetooth falls back to false.
 */
data class ArScenes(
        @SerializedName("scene_id")
        var sceneID: Int? = null,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("thumbnail")
        var thumbnail: String? = null,
        @SerializedName("assets_url")
        var assets_url: String? = null,
        @SerializedName("ar_objects")
        var  arObjects: ArrayList<ArObject>? = null,
        @SerializedName("start_time")
        var startTime: String? = null,
        @SerializedName("end_time")
        var endTime: String? = null,
        @SerializedName("activity_id")
        var activityId: Int? = null,
        var actions: Map<String, List<ArAction>>? = null,
        var credentials: Map<String, Credential>? = null,
        @SerializedName("game_reset")
        var gameReset: Boolean? = null,
        @SerializedName("is_integrated_with_bluetooth")
        var isIntegratedBluetooth: Boolean = false
) : Serializable {
        /**
         * Each call builds a new LiGScene around this same instance, not a copy, so later edits to
         * the scene are visible to that LiGScene.
         */
        fun asLiGScene() = LiGScene(this)
}
