/*
 * Per-axis scale factors that default to 1, so an unset Zoom leaves size unchanged.
 */
package tw.com.renritia.sdk.player.model.arObject

import com.google.ar.sceneform.math.Vector3
import java.io.Serializable

data class Zoom(
    var x: Float = 1f,
    var y: Float = 1f,
    var z: Float = 1f): Serializable {

    fun getZoomV3(): Vector3 = Vector3(x, y, z)
}
