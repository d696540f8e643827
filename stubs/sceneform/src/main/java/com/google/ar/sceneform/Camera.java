// Stands in for Sceneform's Camera (not served): the scene's viewpoint, a node looking along its forward axis (-Z).
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class Camera extends Node {
    /** Vertical field of view of the stand-in camera. */
    private static final float VERTICAL_FOV_DEGREES = 60f;

    Camera() {
        setName("Camera");
    }

    /** Unit world direction of the ray from the camera through view pixel (x, y). */
    Vector3 viewRay(float x, float y, int width, int height) {
        float tan = (float) Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES / 2f));
        float aspect = (float) width / height;
        Vector3 local = new Vector3((2f * x / width - 1f) * tan * aspect, (1f - 2f * y / height) * tan, -1f);
        return getWorldRotation().rotateVector(local).normalized();
    }
}
