/*
 * Holds an object's position and per-axis rotation as six mutable floats that default to zero, and
 * hands them to Sceneform as vectors or a quaternion.
 */
package tw.com.renritia.sdk.player.model.arObject

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import java.io.Serializable
import tw.com.renritia.sdk.player.extension.toQuaternion

/**
 * @param x: x axis position
 * @param y: y axis position
 * @param z: z axis position
 * @param rotate_x: x axis rotation
 * @param rotate_y: y axis rotation
 * @param rotate_z: z axis rotation
 */
data class Location(
    var rotate_x: Float = 0f,
    var rotate_y: Float = 0f,
    var rotate_z: Float = 0f,
    var x        : Float = 0f,
    var y        : Float = 0f,
    var z        : Float = 0f
): Serializable {

    fun getPosition(): Vector3 {
        return Vector3(x, y, z)
    }

    fun getRotation(): Vector3 {
        return Vector3(rotate_x, rotate_y, rotate_z)
    }

    /**
     * Each call builds a new Vector3 from the current rotation fields before the toQuaternion
     * conversion.
     */
    fun getRotationQuaternion(): Quaternion {
        return Vector3(rotate_x, rotate_y, rotate_z).toQuaternion()
    }
}
