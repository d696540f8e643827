/*
 * Wraps the coordinate system found under the JSON key coordinate_system.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CoordinateSystemResponse(
    @SerializedName("coordinate_system") var coordinateSystem: CoordinateSystem
) : Serializable
