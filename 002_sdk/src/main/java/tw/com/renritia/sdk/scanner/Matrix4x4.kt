package tw.com.renritia.sdk.scanner

/**
 * A 4x4 matrix of 16 floats in column-major order: element (row, column) is data[column * 4 + row], so
 * the translation is data[12..14]. A new matrix is the identity.
 */
class Matrix4x4 {
    val data: FloatArray

    constructor() {
        data = FloatArray(16)
        for (i in 0..3) data[i * 5] = 1f
    }

    constructor(data: FloatArray) {
        this.data = data.copyOf(16)
    }

    constructor(matrix: Matrix4x4) : this(matrix.data)

    operator fun get(index: Int): Float = data[index]

    operator fun get(row: Int, column: Int): Float = data[column * 4 + row]

    operator fun set(row: Int, column: Int, value: Float) {
        data[column * 4 + row] = value
    }

    /**
     * Returns this * other.
     */
    fun multiply(other: Matrix4x4): Matrix4x4 {
        val result = Matrix4x4(FloatArray(16))
        for (row in 0..3) for (column in 0..3) {
            var sum = 0f
            for (k in 0..3) sum += this[row, k] * other[k, column]
            result[row, column] = sum
        }
        return result
    }
}
