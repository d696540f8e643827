/*
 * Math helpers for ARCore poses and Sceneform vectors and quaternions: Euler-angle conversion in
 * degrees both ways, extraction of a pose's translation and rotation, fixed-precision text
 * formatting, and NaN checks where null also counts as NaN.
 */
package tw.com.renritia.sdk.player.extension

import com.google.ar.core.Pose
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.utilities.Preconditions
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.pow

/**
 * Converts this quaternion to Euler angles in degrees.
 */
fun Quaternion.toEulerAngle(): Vector3 {
    val eps = 2.0.pow(-10.0)
    val epsCheck = 0.5f - eps
    val angle = Vector3()
    val tag = (w * y - x * z).toDouble()
    // tag equals half the sine of the Y angle, so past 0.5 − 2^-10 the pitch is nearly ±90° and X
    // and Z cannot be told apart; X is fixed at 0 and all of that rotation goes into Z.
    if (tag < -epsCheck || tag > epsCheck) {
        // singular value (gimbal lock)
        val sign = sign(tag)
        angle.z = -2 * sign * atan2(x.toDouble(), w.toDouble()).toFloat()
        angle.y = sign * Math.PI.toFloat() / 2
        angle.x = 0f
    } else {
        angle.x = atan2(2 * (y * z + w * x).toDouble(), (w * w - x * x - y * y + z * z).toDouble()).toFloat()
        angle.y = asin(-2 * (x * z - w * y).toDouble()).toFloat()
        angle.z = atan2(2 * (x * y + w * z).toDouble(), (w * w + x * x - y * y - z * z).toDouble()).toFloat()
    }
    // Radians to degrees
    angle.x = angle.x.toDegrees()
    angle.y = angle.y.toDegrees()
    angle.z = angle.z.toDegrees()
    // Sign change on XYZ when any angle is exactly 180 degrees
    if (angle.x == 180f || angle.y == 180f || angle.z == 180f) {
        // Example: (180, 10, 0) becomes (0, 170, 180).
        angle.x = 180f - angle.x
        angle.y = 180f - angle.y
        angle.z = 180f - angle.z
    }
    return angle
}

private fun sign(param: Double): Int {
    // Returns 0 for zero, though the singular branch only calls it with a nonzero tag.
    return if (param > 0.0) 1 else if (param == 0.0) 0 else -1
}

fun Vector3.toQuaternion(): Quaternion {
    Preconditions.checkNotNull(this, "Parameter \"eulerAngles\" was null.")
    // Compose the rotation from axis angles in the order Z, Y, X
    val qX = Quaternion(Vector3.right(), x)
    val qY = Quaternion(Vector3.up(), y)
    val qZ = Quaternion(Vector3.back(), z)
    // The product qZ·qY·qX rotates a vector about X first, then Y, then Z.
    return Quaternion.multiply(Quaternion.multiply(qZ, qY), qX)
}

fun Pose.translation(): Vector3 {
    return Vector3(tx(), ty(), tz())
}

// Returns a Quaternion representing the rotation of this Pose.
fun Pose.rotation(): Quaternion {
    return Quaternion(qx(), qy(), qz(), qw())
}

fun Pose?.formatTranslation(): String {
    // A null pose prints as zeros; the space flag reserves a sign position so positive and
    // negative values line up.
    return "[x:%1$ .03f, y:%2$ .03f, z:%3$ .03f]".format(
        this?.tx() ?: 0F,
        this?.ty() ?: 0F,
        this?.tz() ?: 0F
    )
}

fun Pose?.formatRotation(): String {
    return "[x:%1$ .02f, y:%2$ .02f, z:%3$ .02f, w:%4$ .02f]".format(
        this?.qx() ?: 0F,
        this?.qy() ?: 0F,
        this?.qz() ?: 0F,
        this?.qw() ?: 0F
    )
}

fun Vector3.format(): String {
    return "[x:%1$ .03f, y:%2$ .03f, z:%3$ .03f]".format(x, y, z)
}

fun Quaternion.format(): String {
    return "[x:%1$ .02f, y:%2$ .02f, z:%3$ .02f, w:%4$ .02f]".format(x, y, z, w)
}

fun Vector3?.isNaN() : Boolean {
    if (this == null) return true
    return x.isNaN() || y.isNaN() || z.isNaN()
}

fun Quaternion?.isNaN() : Boolean {
    if (this == null) return true
    return x.isNaN() || y.isNaN() || z.isNaN() || w.isNaN()
}

fun Float.toRadians(): Float {
    // Multiplies by π/180, so 180 becomes about 3.1416.
    return this * 0.017453292f
}
/** Converts radian to degrees. */
fun Float.toDegrees(): Float {
    // Multiplies by 180/π, so 1 radian becomes about 57.3.
    return this * 57.29578f
}
