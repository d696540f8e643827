// Stands in for ARCore's Frame (not served): one frame's snapshot, holding the camera pose at that frame.
package com.google.ar.core;

public class Frame {
    private final Camera camera;

    public Frame(Pose cameraPose) {
        camera = new Camera(cameraPose);
    }

    public Camera getCamera() {
        return camera;
    }
}
