// Stands in for Sceneform's Matrix (not served): a column-major 4x4 matrix with the real math.
package com.google.ar.sceneform.math;

/**
 * Holds a 4x4 transform in one column-major array. makeTrs builds the array from a translation, a
 * rotation quaternion and a scale. multiply and invert combine transforms or undo one.
 * transformPoint, the decompose methods and extractQuaternion read a point or a part back out.
 * multiply builds its result in a scratch array before copying it, so dest may be the same object
 * as lhs or rhs. decomposeRotation divides the columns of a copy, so this matrix keeps its scale.
 */
public class Matrix {
    public static final float[] IDENTITY_DATA = {
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f};

    /** Column-major: data[column * 4 + row]; the translation sits in data[12..14]. */
    public final float[] data = new float[16];

    public Matrix() {
        System.arraycopy(IDENTITY_DATA, 0, data, 0, 16);
    }

    public Matrix(float[] data) {
        System.arraycopy(data, 0, this.data, 0, 16);
    }

    public static void multiply(Matrix lhs, Matrix rhs, Matrix dest) {
        float[] result = new float[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    sum += lhs.data[k * 4 + r] * rhs.data[c * 4 + k];
                }
                result[c * 4 + r] = sum;
            }
        }
        System.arraycopy(result, 0, dest.data, 0, 16);
    }

    /** Writes the inverse into dest; returns false, leaving dest as it was, when there is none. */
    public static boolean invert(Matrix matrix, Matrix dest) {
        float[] m = matrix.data;
        float[] inv = new float[16];
        inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        if (det == 0f) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            dest.data[i] = inv[i] / det;
        }
        return true;
    }

    /** Translation, then rotation, then scale: T * R * S. */
    public void makeTrs(Vector3 translation, Quaternion rotation, Vector3 scale) {
        float x = rotation.x, y = rotation.y, z = rotation.z, w = rotation.w;
        data[0] = (1f - 2f * (y * y + z * z)) * scale.x;
        data[1] = 2f * (x * y + z * w) * scale.x;
        data[2] = 2f * (x * z - y * w) * scale.x;
        data[3] = 0f;
        data[4] = 2f * (x * y - z * w) * scale.y;
        data[5] = (1f - 2f * (x * x + z * z)) * scale.y;
        data[6] = 2f * (y * z + x * w) * scale.y;
        data[7] = 0f;
        data[8] = 2f * (x * z + y * w) * scale.z;
        data[9] = 2f * (y * z - x * w) * scale.z;
        data[10] = (1f - 2f * (x * x + y * y)) * scale.z;
        data[11] = 0f;
        data[12] = translation.x;
        data[13] = translation.y;
        data[14] = translation.z;
        data[15] = 1f;
    }

    public Vector3 transformPoint(Vector3 p) {
        return new Vector3(
                data[0] * p.x + data[4] * p.y + data[8] * p.z + data[12],
                data[1] * p.x + data[5] * p.y + data[9] * p.z + data[13],
                data[2] * p.x + data[6] * p.y + data[10] * p.z + data[14]);
    }

    public void decomposeTranslation(Vector3 destTranslation) {
        destTranslation.x = data[12];
        destTranslation.y = data[13];
        destTranslation.z = data[14];
    }

    /** Lengths of the first three columns. */
    public void decomposeScale(Vector3 destScale) {
        destScale.x = new Vector3(data[0], data[1], data[2]).length();
        destScale.y = new Vector3(data[4], data[5], data[6]).length();
        destScale.z = new Vector3(data[8], data[9], data[10]).length();
    }

    /** Divides the first three columns by the given scale and reads the rotation left over. */
    public void decomposeRotation(Vector3 decomposedScale, Quaternion destRotation) {
        float[] s = {decomposedScale.x, decomposedScale.y, decomposedScale.z};
        Matrix rotation = new Matrix(data);
        for (int c = 0; c < 3; c++) {
            if (s[c] != 0f) {
                for (int r = 0; r < 3; r++) {
                    rotation.data[c * 4 + r] /= s[c];
                }
            }
        }
        Quaternion q = rotation.extractQuaternion();
        destRotation.x = q.x;
        destRotation.y = q.y;
        destRotation.z = q.z;
        destRotation.w = q.w;
    }

    /** The unit quaternion of the upper 3x3 block, read as a rotation matrix. */
    Quaternion extractQuaternion() {
        float m00 = data[0], m10 = data[1], m20 = data[2];
        float m01 = data[4], m11 = data[5], m21 = data[6];
        float m02 = data[8], m12 = data[9], m22 = data[10];
        float trace = m00 + m11 + m22;
        Quaternion q;
        if (trace >= 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            q = new Quaternion((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4f);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q = new Quaternion(s / 4f, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q = new Quaternion((m01 + m10) / s, s / 4f, (m12 + m21) / s, (m02 - m20) / s);
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q = new Quaternion((m02 + m20) / s, (m12 + m21) / s, s / 4f, (m10 - m01) / s);
        }
        return q.normalized();
    }
}
