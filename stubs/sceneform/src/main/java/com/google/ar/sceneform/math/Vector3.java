// Stands in for Sceneform's Vector3 (not served): a 3D vector with the real math.
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 v) {
        this(v.x, v.y, v.z);
    }

    public static Vector3 zero() {
        return new Vector3();
    }

    public static Vector3 one() {
        return new Vector3(1f, 1f, 1f);
    }

    public static Vector3 up() {
        return new Vector3(0f, 1f, 0f);
    }

    public static Vector3 right() {
        return new Vector3(1f, 0f, 0f);
    }

    public static Vector3 back() {
        return new Vector3(0f, 0f, 1f);
    }

    public static Vector3 add(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.x + rhs.x, lhs.y + rhs.y, lhs.z + rhs.z);
    }

    public static Vector3 subtract(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.x - rhs.x, lhs.y - rhs.y, lhs.z - rhs.z);
    }

    public static float dot(Vector3 lhs, Vector3 rhs) {
        return lhs.x * rhs.x + lhs.y * rhs.y + lhs.z * rhs.z;
    }

    public static Vector3 cross(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.y * rhs.z - lhs.z * rhs.y, lhs.z * rhs.x - lhs.x * rhs.z, lhs.x * rhs.y - lhs.y * rhs.x);
    }

    public static Vector3 lerp(Vector3 start, Vector3 end, float t) {
        return new Vector3(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t, start.z + (end.z - start.z) * t);
    }

    /** Equal when every component differs by less than a small tolerance. */
    public static boolean equals(Vector3 lhs, Vector3 rhs) {
        return Math.abs(lhs.x - rhs.x) < 1e-5f && Math.abs(lhs.y - rhs.y) < 1e-5f && Math.abs(lhs.z - rhs.z) < 1e-5f;
    }

    public float length() {
        return (float) Math.sqrt(dot(this, this));
    }

    public Vector3 scaled(float a) {
        return new Vector3(x * a, y * a, z * a);
    }

    public Vector3 negated() {
        return new Vector3(-x, -y, -z);
    }

    /** A zero vector stays zero. */
    public Vector3 normalized() {
        float length = length();
        return length == 0f ? new Vector3() : scaled(1f / length);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vector3 && equals(this, (Vector3) other);
    }

    @Override
    public int hashCode() {
        return ((Float.floatToIntBits(x) * 31) + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z);
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
