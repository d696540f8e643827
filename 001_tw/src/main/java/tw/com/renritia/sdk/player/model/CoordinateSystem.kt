/*
 * Gson-mapped coordinate system holding AR scenes, map and info URLs and optional navigation, and
 * converts its scenes into LiGScene objects.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import tw.com.renritia.sdk.player.ar.LiGScene

data class CoordinateSystem(
    var scenes: List<ArScenes>,
    @SerializedName("map_url") var mapUrl: String,
    @SerializedName("info_url") var infoUrl: String,
    var navigation: Navigation? = null
) : Serializable {

    /**
     * Rebuilt on every read, so each access yields new LiGScene instances; an empty scenes list
     * gives an empty result.
     */
    val ligScenes: List<LiGScene>
        get() {
            val value = mutableListOf<LiGScene>()
            this.scenes.forEach { ar_scene ->
                val liGScene = LiGScene(ar_scene)
                ar_scene.arObjects?.let { arObjects ->
                    val objectModels = mutableListOf<ArObjectModel>()
                    arObjects.forEach { ligObject ->
                        objectModels.add(ArObjectModel(ligObject))
                    }
                    LiGScene(objectModels)
                }
                // One LiGScene per ArScenes entry, kept in source order.
                value.add(liGScene)
            }

            return value.toList()
        }
}
