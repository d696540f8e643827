// Stands in for Sceneform's Quaternion (not served): rotations with the real math, angles in degrees.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternion(Vector3 axis, float angle) {
        Vector3 a = axis.normalized();
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half);
        x = a.x * s;
        y = a.y * s;
        z = a.z * s;
        w = (float) Math.cos(half);
    }

    public static Quaternion identity() {
        return new Quaternion();
    }

    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        return new Quaternion(axis, degrees);
    }

    public static Quaternion multiply(Quaternion lhs, Quaternion rhs) {
        return new Quaternion(
                lhs.w * rhs.x + lhs.x * rhs.w + lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.w * rhs.y - lhs.x * rhs.z + lhs.y * rhs.w + lhs.z * rhs.x,
                lhs.w * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.w,
                lhs.w * rhs.w - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z);
    }

    /**
     * The rotation that turns the local forward axis (-Z) to forwardInWorld, with local +Y as
     * close to upInWorld as it can be. A zero forward gives the identity.
     */
    public static Quaternion lookRotation(Vector3 forwardInWorld, Vector3 upInWorld) {
        Vector3 zAxis = forwardInWorld.negated().normalized();
        Vector3 xAxis = Vector3.cross(upInWorld, zAxis).normalized();
        Vector3 yAxis = Vector3.cross(zAxis, xAxis);
        Matrix m = new Matrix(new float[] {
                xAxis.x, xAxis.y, xAxis.z, 0f,
                yAxis.x, yAxis.y, yAxis.z, 0f,
                zAxis.x, zAxis.y, zAxis.z, 0f,
                0f, 0f, 0f, 1f});
        return m.extractQuaternion();
    }

    /** A zero quaternion gives the identity. */
    public Quaternion normalized() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return length == 0f ? new Quaternion() : new Quaternion(x / length, y / length, z / length, w / length);
    }

    public Quaternion inverted() {
        float n = x * x + y * y + z * z + w * w;
        return new Quaternion(-x / n, -y / n, -z / n, w / n);
    }

    /** Rotates v by this (unit) quaternion. */
    public Vector3 rotateVector(Vector3 v) {
        Vector3 q = new Vector3(x, y, z);
        Vector3 t = Vector3.cross(q, v).scaled(2f);
        return Vector3.add(Vector3.add(v, t.scaled(w)), Vector3.cross(q, t));
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
    }
}
