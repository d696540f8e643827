/*
 * Quaternion built on Vector4 that adds copy-setting, a fresh identity value and normalization to
 * unit length, with a tolerance check to catch near-zero length.
 */
package tw.com.renritia.sdk.scanner

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class Quaternion : Vector4 {

    constructor() : super()

    constructor(data: Quaternion) : super(data)

    constructor(x: Float, y: Float, z: Float, w: Float) : super(x, y, z, w)

    companion object {
        private fun dot(lhs: Quaternion, rhs: Quaternion): Float {
            return lhs.x * rhs.x + lhs.y * rhs.y + lhs.z * rhs.z + lhs.w * rhs.w
        }

        // Absolute tolerance near zero, otherwise relative to the float machine epsilon
        private fun almostEqualRelativeAndAbs(lhs: Float, rhs: Float): Boolean {
            val fAbsDiff = abs(lhs - rhs)
            if (fAbsDiff <= 1e-10f) {
                return true
            }
            // With rhs 0 this relative test fails for any nonzero lhs, so normalize relies only on
            // the 1e-10 threshold.
            return fAbsDiff <= max(abs(lhs), abs(rhs)) * 1.1920929e-7f
        }
    }

    fun set(data: Quaternion) {
        super.set(data)
    }

    val identity: Quaternion
        get() = Quaternion(0f, 0f, 0f, 1f)

    val normalize: Quaternion
        get() {
            val mag2: Float = dot(this, this)
            // A squared length this close to zero cannot be inverted, so identity is returned
            // instead.
            if (almostEqualRelativeAndAbs(mag2, 0.0f))
                return identity
            // Example: (0, 0, 3, 4) gives mag2 25 and mag 0.2, so the result is (0, 0, 0.6, 0.8)
            // and the receiver is unchanged.
            val mag = (1.0 / sqrt(mag2)).toFloat()
            val retNormalize = Quaternion()
            retNormalize.x = x * mag
            retNormalize.y = y * mag
            retNormalize.z = z * mag
            retNormalize.w = w * mag
            return retNormalize
        }
}
