// Stands in for Sceneform's Scene (not served): the root of the node tree with its camera, per-frame update listeners and hit testing.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.math.Vector3;

import java.util.ArrayList;

public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final ArSceneView view;
    private final Camera camera = new Camera();
    private final ArrayList<OnUpdateListener> onUpdateListeners = new ArrayList<>();

    Scene(ArSceneView view) {
        this.view = view;
        addChild(camera);
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener onUpdateListener) {
        onUpdateListeners.add(onUpdateListener);
    }

    /**
     * Casts a ray from the camera through the touched point of the view and returns every active
     * node whose renderable's collision box it crosses, nearest first. A view with no size shows
     * nothing, so nothing is hit.
     */
    public ArrayList<HitTestResult> hitTestAll(MotionEvent motionEvent) {
        ArrayList<HitTestResult> results = new ArrayList<>();
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            return results;
        }
        Vector3 origin = camera.getWorldPosition();
        Vector3 direction = camera.viewRay(motionEvent.getX(), motionEvent.getY(), width, height);
        for (Node child : getChildren()) {
            child.callOnHierarchy(node -> {
                float distance = node.hitDistance(origin, direction);
                if (distance >= 0f) {
                    results.add(new HitTestResult(node, distance));
                }
            });
        }
        results.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return results;
    }

    /** Listeners first, then every active node from the top down. */
    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(onUpdateListeners)) {
            listener.onUpdate(frameTime);
        }
        for (Node child : new ArrayList<>(getChildren())) {
            child.dispatchUpdate(frameTime);
        }
    }
}
