// Stands in for ARCore's Pose (not served): a translation and a unit rotation quaternion.
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    /** translation {x, y, z}; rotation {qx, qy, qz, qw}. */
    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    public float qx() {
        return rotation[0];
    }

    public float qy() {
        return rotation[1];
    }

    public float qz() {
        return rotation[2];
    }

    public float qw() {
        return rotation[3];
    }

    /** The pose's local +Z axis in world space; a camera looks along the opposite direction. */
    public float[] getZAxis() {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        return new float[] {2f * (x * z + y * w), 2f * (y * z - x * w), 1f - 2f * (x * x + y * y)};
    }
}
