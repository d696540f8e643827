// Stands in for Sceneform's HitTestResult (not served): a node a touch ray hit, and how far along the ray.
package com.google.ar.sceneform;

public class HitTestResult {
    private final Node node;
    private final float distance;

    HitTestResult(Node node, float distance) {
        this.node = node;
        this.distance = distance;
    }

    public Node getNode() {
        return node;
    }

    public float getDistance() {
        return distance;
    }
}
