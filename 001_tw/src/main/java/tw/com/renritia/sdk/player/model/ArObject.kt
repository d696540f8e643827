/*
 * Describes one AR object as Gson reads it, with placement, scale, an optional model, event lists
 * and nested child objects. The clone method builds a copy whose placement, scale, model and
 * children are new objects, so editing them does not reach the original.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import tw.com.renritia.sdk.player.model.arObject.ArEvent
import tw.com.renritia.sdk.player.model.arObject.ArModel
import tw.com.renritia.sdk.player.model.arObject.Location
import tw.com.renritia.sdk.player.model.arObject.Zoom

data class ArObject(
    var id: Int = -1,
    var name: String = "",
    var location: Location = Location(),
    var zoom: Zoom = Zoom(),
    var model: ArModel? = null,
    var events: ArrayList<ArEvent>? = null,
    @SerializedName("sub_events")
    var subEvents: HashMap<String, ArrayList<ArEvent>>? = null,
    var transparency: Float = 1F,
    @SerializedName("scene_id")
    var sceneId: Int? = null,
    var children: List<ArObject> = emptyList()
) : Serializable {
    // Copies location, zoom and model, and clones the children recursively
    public fun clone(): ArObject {
        // The events list and the subEvents map pass through copy unchanged, so the clone shares
        // them with the original.
        return copy(
            location = location.copy(),
            zoom = zoom.copy(),
            model = model?.copy(),
            children = children.map { it.clone() }
        )
    }
}
