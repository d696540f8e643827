// Stands in for Sceneform's FrameTime (not served): when a frame started and how long since the last one.
package com.google.ar.sceneform;

public class FrameTime {
    private final float startSeconds;
    private final float deltaSeconds;

    FrameTime(float startSeconds, float deltaSeconds) {
        this.startSeconds = startSeconds;
        this.deltaSeconds = deltaSeconds;
    }

    public float getStartSeconds() {
        return startSeconds;
    }

    public float getDeltaSeconds() {
        return deltaSeconds;
    }
}
