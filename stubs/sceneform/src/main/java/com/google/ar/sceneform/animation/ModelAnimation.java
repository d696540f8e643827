// Stands in for Sceneform's ModelAnimation (not served): one animation a model declares, with its frame count.
package com.google.ar.sceneform.animation;

public class ModelAnimation {
    private final int frameCount;
    int frame;

    public ModelAnimation(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameCount() {
        return frameCount;
    }
}
