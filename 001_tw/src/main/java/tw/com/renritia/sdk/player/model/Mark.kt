/*
 * Pairs a mark's name with its Sceneform position.
 */
package tw.com.renritia.sdk.player.model

import com.google.ar.sceneform.math.Vector3
import com.google.gson.annotations.SerializedName

data class Mark(
    @SerializedName("location")
    val location: Vector3 = Vector3(),
    @SerializedName("name")
    var name: String = ""
) {
    /**
     * Keeps only the text between the first and second underscore, so "a_b_c" becomes "b"; a name
     * with no underscore throws.
     */
    fun removeNameBeforeUnderLine() = apply { name = name.split("_")[1] }
}
