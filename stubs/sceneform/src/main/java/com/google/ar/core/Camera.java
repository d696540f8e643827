// Stands in for ARCore's Camera (not served): the device camera of a frame, by its pose.
package com.google.ar.core;

public class Camera {
    private final Pose pose;

    Camera(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }
}
