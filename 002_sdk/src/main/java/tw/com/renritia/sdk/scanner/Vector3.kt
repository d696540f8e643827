/*
 * Holds an immutable three-float vector that can cross process boundaries through an Android
 * Parcel, with value-based equality, hashing and a millimetre-to-metre conversion that returns a
 * new instance.
 */
package tw.com.renritia.sdk.scanner

import android.os.Parcel
import android.os.Parcelable

/**
 * Defines a three-element vector.
 */
open class Vector3 : Parcelable {
    /**
     * Component value of this vector.
     */
    val x: Float

    /**
     * Component value of this vector.
     */
    val y: Float

    /**
     * Component value of this vector.
     */
    val z: Float

    constructor(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }

    constructor(parcel: Parcel) {
        // Reads in the order writeToParcel writes (x, y, z); changing either side alone would swap
        // components after unparcelling.
        x = parcel.readFloat()
        y = parcel.readFloat()
        z = parcel.readFloat()
    }

    // Parcelable reconstruction
    companion object CREATOR : Parcelable.Creator<Vector3> {
        override fun createFromParcel(parcel: Parcel): Vector3 {
            return Vector3(parcel)
        }

        override fun newArray(size: Int): Array<Vector3?> {
            return arrayOfNulls(size)
        }
    }

    // Parcelable data packing
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(z)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Vector3) {
            return false
        }

        // Components are compared with exact float equality, so vectors that differ only by
        // rounding are unequal.
        return x == other.x && y == other.y && z == other.z
    }

    override fun toString(): String {
        return "[x=$x, y=$y, z=$z]"
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        // Folds components with multiplier 31, so order matters: (1, 2, 3) and (3, 2, 1) usually
        // hash differently.
        result = 31 * result + y.hashCode()
        result = 31 * result + z.hashCode()
        return result
    }

    /**
     * Returns this vector, with values expressed in meters.
     */
    fun toMeters(): Vector3 {
        // Scales by 0.001, e.g. (1500, 0, -20) becomes (1.5, 0, -0.02).
        return Vector3(x * 0.001f, y * 0.001f, z * 0.001f)
    }
}
