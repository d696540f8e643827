/*
 * A mutable four-float vector whose components start at zero.
 */
package tw.com.renritia.sdk.scanner

/**
 * Defines a four-element vector.
 */
open class Vector4 {
    var x = 0f
    var y = 0f
    var z = 0f
    var w = 0f

    constructor()

    /**
     * Copies the components of data, so the two vectors stay independent.
     */
    constructor(data: Vector4) {
        set(data)
    }

    constructor(x: Float, y: Float, z: Float, w: Float) {
        this.x = x
        this.y = y
        this.z = z
        this.w = w
    }

    fun set(data: Vector4) {
        x = data.x
        y = data.y
        z = data.z
        w = data.w
    }
}
