/*
 * Stores a light's id, location and a flat list of matrix values, and builds a fresh Sceneform
 * Matrix from that list on each read of sceneformMatrix.
 */
package tw.com.renritia.sdk.player.model

import com.google.ar.sceneform.math.Matrix
import tw.com.renritia.sdk.player.model.arObject.Location
import java.io.Serializable

data class LightPosition(
    var id: Long? = null,
    var location: Location? = null,
    var matrix: ArrayList<Float>? = null,
) : Serializable {
    /**
     * A null or empty list gives the identity matrix; otherwise the list is transposed and then
     * wrapped in a Matrix.
     */
    val sceneformMatrix: Matrix
        get() {
            return Matrix(
                when {
                    this.matrix.isNullOrEmpty() ->
                        Matrix(Matrix.IDENTITY_DATA).data
                    else ->
                        this.matrix?.toFloatArray()?.let { transpose(it) } ?: Matrix(Matrix.IDENTITY_DATA).data
                }
            )
        }

    /**
     * Swaps rows and columns of a 4x4 matrix, so result[r*4+c] = arr[c*4+r]; for example result[1]
     * takes arr[4], and the diagonal 0, 5, 10, 15 stays in place. Needs at least 16 entries, and
     * any past the sixteenth are ignored.
     */
    private fun transpose(arr: FloatArray): FloatArray {
        val result = FloatArray(16)
        result[0] = arr[0]
        result[1] = arr[4]
        result[2] = arr[8]
        result[3] = arr[12]
        result[4] = arr[1]
        result[5] = arr[5]
        result[6] = arr[9]
        result[7] = arr[13]
        result[8] = arr[2]
        result[9] = arr[6]
        result[10] = arr[10]
        result[11] = arr[14]
        result[12] = arr[3]
        result[13] = arr[7]
        result[14] = arr[11]
        result[15] = arr[15]
        return result
    }
}
