package tw.com.renritia.sdk.scanner

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.sqrt

/**
 * Defines a 4x4 matrix representing position, rotation and scale of an object, specified in column-major order.
 */
class Transform : Parcelable {

    private val matrix: Matrix4x4

    constructor() {
        matrix = Matrix4x4()
    }

    constructor(data: FloatArray) {
        matrix = Matrix4x4(data)
    }

    constructor(matrix: Matrix4x4) {
        this.matrix = Matrix4x4(matrix)
    }

    constructor(parcel: Parcel) {
        // Exactly 16 floats are expected; readFloatArray throws if the parcelled array has a
        // different length.
        val data = FloatArray(16)
        parcel.readFloatArray(data)
        matrix = Matrix4x4(data)
    }

    /**
     * The translation component of the current matrix.
     */
    @Deprecated("Use position instead. Will be removed in SDK v10.0.", ReplaceWith("position"))
    var translation: Vector3
        get() = position
        set(value) {
            // Column-major layout puts the translation in the fourth column, elements 12 to 14.
            matrix.data[12] = value.x
            matrix.data[13] = value.y
            matrix.data[14] = value.z
        }

    /**
     * The position component of the current matrix.
     */
    val position: Vector3
        get() = Vector3(matrix.data[12], matrix.data[13], matrix.data[14])

    /**
     * The rotation component of the current matrix.
     */
    val rotation: Quaternion
        get() {
            val quaternion = Quaternion()
            val data = matrix.data
            val s: Float
            // Trace of the upper 3x3 block. Every branch divides by s, so s is built from the
            // largest of the trace and the three diagonal terms to keep it away from zero.
            // Identity: d = 3, s = 4, giving w = 1 and x = y = z = 0.
            val d: Float = data[0] + data[5] + data[10]

            if (d > 0) {
                s = 2f * sqrt(1.0 + d).toFloat()
                quaternion.w = 0.25f * s
                quaternion.x = (data[6] - data[9]) / s
                quaternion.y = (data[8] - data[2]) / s
                quaternion.z = (data[1] - data[4]) / s
            } else if (data[0] > data[5] && data[0] > data[10]) {
                s = 2f * sqrt((1.0f + data[0] - data[5] - data[10]).toDouble()).toFloat()
                quaternion.w = (data[6] - data[9]) / s
                quaternion.x = 0.25f * s
                quaternion.y = (data[4] + data[1]) / s
                quaternion.z = (data[8] + data[2]) / s
            } else if (data[5] > data[10]) {
                s = 2f * sqrt((1.0f + data[5] - data[0] - data[10]).toDouble()).toFloat()
                quaternion.w = (data[8] - data[2]) / s
                quaternion.x = (data[4] + data[1]) / s
                quaternion.y = 0.25f * s
                quaternion.z = (data[9] + data[6]) / s
            } else {
                s = 2f * sqrt((1.0f + data[10] - data[0] - data[5]).toDouble()).toFloat()
                quaternion.w = (data[1] - data[4]) / s
                quaternion.x = (data[8] + data[2]) / s
                quaternion.y = (data[9] + data[6]) / s
                quaternion.z = 0.25f * s
            }
            return quaternion.normalize
        }

    /**
     * Returns matrix representation of the transform.
     * Matrix is a float array copy of the data, column-major.
     */
    fun toMatrix(): FloatArray {
        // A copy, so callers cannot change this transform through the returned array.
        return matrix.data.copyOf()
    }

    /**
     * Returns the result of the matrix multiplication.
     */
    internal fun multiply(other: Matrix4x4): Matrix4x4 {
        return matrix.multiply(other)
    }

    /**
     * Returns float value at selected [index], specified in column-major order.
     */
    internal operator fun get(index: Int): Float {
        return matrix[index]
    }

    /**
     * Returns float value at selected [row] and [column].
     */
    internal operator fun get(row: Int, column: Int): Float {
        return matrix[row, column]
    }

    /**
     * Sets the element at selected [row] and [column] of the matrix to the [value].
     */
    internal operator fun set(row: Int, column: Int, value: Float) {
        matrix[row, column] = value
    }

    /**
     * The underlying 4x4 matrix data array of length 16.
     */
    internal val data: FloatArray
        get() = matrix.data

    // Parcelable reconstruction
    companion object CREATOR : Parcelable.Creator<Transform> {
        override fun createFromParcel(parcel: Parcel): Transform {
            return Transform(parcel)
        }

        override fun newArray(size: Int): Array<Transform?> {
            return arrayOfNulls(size)
        }
    }

    // Parcelable data packing
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written with a length prefix; the parcel constructor must read it back as 16 floats in
        // the same order.
        parcel.writeFloatArray(matrix.data)
    }
}
