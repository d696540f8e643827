package tw.com.renritia.sdk.scanner

import android.annotation.SuppressLint
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object Transformation {

    /**
     * Diagonal (1, -1, -1, 1) flips the Y and Z axes. It is its own inverse, so wrapping a
     * transform in it on both sides maps it into the flipped frame and back.
     */
    private val mrx: Matrix4x4

    init {
        mrx = Matrix4x4()
        mrx.set(0, 0, 1.0f);mrx.set(0, 1, 0.0f);mrx.set(0, 2, 0.0f);mrx.set(0, 3, 0.0f)
        mrx.set(1, 0, 0.0f);mrx.set(1, 1, -1.0f);mrx.set(1, 2, 0.0f);mrx.set(1, 3, 0.0f)
        mrx.set(2, 0, 0.0f);mrx.set(2, 1, 0.0f);mrx.set(2, 2, -1.0f);mrx.set(2, 3, 0.0f)
        mrx.set(3, 0, 0.0f);mrx.set(3, 1, 0.0f);mrx.set(3, 2, 0.0f);mrx.set(3, 3, 1.0f)
    }

    fun getTransformation(cameraPose: Transform, rotation: Vector3, translation: Vector3): Transform {
        val rtm = combine(rotation, translation)
        // Order matters: the pose is applied after the axis-flipped RT matrix. Swapping the
        // factors gives a different result.
        val mrt = cameraPose.multiply(mrx).multiply(rtm).multiply(mrx)
        return corrected(mrt)
    }

    /*
    rotation:      rotation vector
    translation:   translation vector
    matrixRT:      rotation matrix and translation vector combination
    out:           a 3*3 rotation matrix and a 3*1 translation vector combination
     */
    private fun combine(rotation: Vector3, translation: Vector3): Matrix4x4 {
        // Rows 0-2 hold the rotation with the translation in column 3. Row 3 is fixed to 0, 0, 0,
        // 1.
        val sm = rotation2Matrix(rotation)
        var matrixRT = Matrix4x4()
        /*
            matrixRT  = [r0,  r1,  r2,  tx
                         r3,  r4,  r5,  ty,
                         r6,  r7,  r8,  tz,
                         0.0, 0.0, 0.0, 1.0]
        */
        matrixRT.set(0, 0, sm.get(0, 0).toFloat());matrixRT.set(0, 1, sm.get(0, 1).toFloat());matrixRT.set(0, 2, sm.get(0, 2).toFloat());matrixRT.set(0, 3, translation.x)
        matrixRT.set(1, 0, sm.get(1, 0).toFloat());matrixRT.set(1, 1, sm.get(1, 1).toFloat());matrixRT.set(1, 2, sm.get(1, 2).toFloat());matrixRT.set(1, 3, translation.y)
        matrixRT.set(2, 0, sm.get(2, 0).toFloat());matrixRT.set(2, 1, sm.get(2, 1).toFloat());matrixRT.set(2, 2, sm.get(2, 2).toFloat());matrixRT.set(2, 3, translation.z)
        matrixRT.set(3, 0, 0f);matrixRT.set(3, 1, 0f);matrixRT.set(3, 2, 0f);matrixRT.set(3, 3, 1f)
        return matrixRT
    }

    /*
    rotation: rotation vector
    out:      A 3x3 rotation matrix
     */
    private fun rotation2Matrix(rotation: Vector3) : Matrix3x3{
        //rotation vector theta
        val theta = sqrt(rotation.x.toDouble().pow(2.0) + rotation.y.toDouble().pow(2.0) + rotation.z.toDouble().pow(2.0))
        // A zero rotation vector has no axis: no rotation.
        if (theta == 0.0) return Matrix3x3.identity()

        //R = I*cos(theta) + (1-cos(theta)*r*r.transposion() + sin(theta)*[r]
        val cosTheta = cos(theta)
        //r = rotation vector
        val rotationVector = Matrix3x1()
        // The vector is normalised by its length theta, so r is the unit rotation axis.
        rotationVector.set(0, 0, rotation.x.toDouble()/theta)
        rotationVector.set(1, 0, rotation.y.toDouble()/theta)
        rotationVector.set(2, 0, rotation.z.toDouble()/theta)

        // Rodrigues' formula. For rotation (0, 0, PI/2): theta = PI/2 and r = (0, 0, 1), which
        // gives R = [0, -1, 0; 1, 0, 0; 0, 0, 1].
        val mult1 = Matrix3x3.identity().scale(cosTheta)
        val mult2 = (rotationVector.multi(rotationVector.transpose())).scale((1-cosTheta))

        // The skew-symmetric cross-product matrix [r] of the unit axis.
        val antisymmetric = Matrix3x3()
        antisymmetric.set(0, 0, 0.0); antisymmetric.set(0, 1, -rotationVector.get(2, 0)); antisymmetric.set(0, 2, rotationVector.get(1, 0))
        antisymmetric.set(1, 0, rotationVector.get(2, 0)); antisymmetric.set(1, 1, 0.0); antisymmetric.set(1, 2, -rotationVector.get(0, 0))
        antisymmetric.set(2, 0, -rotationVector.get(1, 0)); antisymmetric.set(2, 1, rotationVector.get(0, 0)); antisymmetric.set(2, 2, 0.0)
        val mult3 = antisymmetric.scale(sin(theta))

        return (mult1 + mult2 + mult3)
    }

    @SuppressLint("DefaultLocale")
    internal class Matrix1x3 {
        val data = DoubleArray(3) { 0.0 }
        /**
         * Single-row matrix: row is ignored and only col selects the element.
         */
        operator fun set(row: Int, col: Int, value: Double) { data[col] = value }
        operator fun get(row: Int, col: Int): Double = data[col]
    }

    @SuppressLint("DefaultLocale")
    internal class Matrix3x1 {
        val data = DoubleArray(3) { 0.0 }
        /**
         * Single-column matrix: col is ignored and only row selects the element.
         */
        operator fun set(row: Int, col: Int, value: Double) { data[row] = value }
        operator fun get(row: Int, col: Int): Double = data[row]
        fun transpose(): Matrix1x3{
            var result = Matrix1x3()
            //1:0 2:0 3:0
            result[0, 0] = get(0, 0); result[0, 1] = get(1, 0); result[0, 2] = get(2, 0)
            return result
        }

        /**
         * Outer product: a 3x1 column times a 1x3 row gives a 3x3 matrix, with result[i, j] =
         * this[i] * matrix[j].
         */
        fun multi(matrix: Matrix1x3): Matrix3x3 {
            var result = Matrix3x3()
            //1xx
            result[0, 0] = this[0, 0]*matrix[0, 0]
            result[0, 1] = this[0, 0]*matrix[0, 1]
            result[0, 2] = this[0, 0]*matrix[0, 2]

            //2xx
            result[1, 0] = this[1, 0]*matrix[0, 0]
            result[1, 1] = this[1, 0]*matrix[0, 1]
            result[1, 2] = this[1, 0]*matrix[0, 2]

            //3xx
            result[2, 0] = this[2, 0]*matrix[0, 0]
            result[2, 1] = this[2, 0]*matrix[0, 1]
            result[2, 2] = this[2, 0]*matrix[0, 2]

            return result
        }
    }

    @SuppressLint("DefaultLocale")
    internal class Matrix3x3 {
        val data = DoubleArray(9) { 0.0 }
        /**
         * Row-major layout: element (row, col) is stored at row * 3 + col.
         */
        operator fun set(row: Int, col: Int, value: Double) { data[row * 3 + col] = value }
        operator fun get(row: Int, col: Int): Double { return data[row * 3 + col] }
        operator fun plus(matrix: Matrix3x3): Matrix3x3{
            val result = Matrix3x3()
            for (i in 0..8) {
                result.data[i] = matrix.data[i] + data[i]
            }
            return result
        }
        /**
         * Multiplies every element by the given factor and returns a new matrix. The receiver is
         * left unchanged.
         */
        fun scale(factor:Double):Matrix3x3 {
            val result = Matrix3x3()
            for (i in 0..8) {
                result.data[i] =  factor * data[i]
            }
            return result
        }
        companion object {
            fun identity():Matrix3x3 {
                val result = Matrix3x3()
                result[0, 0] = 1.0
                result[1, 1] = 1.0
                result[2, 2] = 1.0
                return result
            }
        }
    }

    /**
     * Keeps only a rotation about Y, taken from elements 0, 2, 8 and 10. Elements 12-15 are copied
     * through unchanged.
     */
    private fun corrected(mrt: Matrix4x4): Transform {
        /*
        s: model coordinate system
        t: screen coordinate system
        把從 screen 的座標系轉回到 model 的座標系, 以 rotation Y 軸為基準
        Rot = [cos(theta), 0, -sin(theta), 0
               0,          1,  0,          0,
               sin(theta), 0, cos(theta),  0,
               m[12],      m[13], m[14],   m[15]]
        */
        val angle = mrt.get(0) + mrt.get(10)
        // When denominator is 0, theta stays 0 and the result has no Y rotation.
        val denominator = mrt.get(8) - mrt.get(2)
        var theta:Double = 0.0
        if (denominator != 0.0f) {
            // atan returns a value in (-PI/2, PI/2), so theta falls in (0, PI) here. The next step
            // folds it into [-PI/2, PI/2). For example, angle = 0 and denominator = 1 give PI/2, which
            // becomes -PI/2.
            theta = PI/2 - atan(angle/denominator)
        }
        //keep theta below PI/2
        if (theta >= PI/2) theta -= PI

        val mat = FloatArray(16)
        mat[0] = cos(theta).toFloat(); mat[1] = 0f; mat[2] = -sin(theta).toFloat(); mat[3] = 0f
        mat[4] = 0f; mat[5] = 1f; mat[6] = 0f; mat[7] = 0f
        mat[8] = sin(theta).toFloat(); mat[9] = 0f; mat[10] = cos(theta).toFloat(); mat[11] = 0f
        mat[12] = mrt.get(12); mat[13] = mrt.get(13); mat[14] = mrt.get(14); mat[15] = mrt.get(15)

        return Transform(mat)
    }

}
