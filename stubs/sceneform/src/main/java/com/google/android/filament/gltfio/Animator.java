// Stands in for Filament's glTF Animator (not served): the number of animations the model declares.
package com.google.android.filament.gltfio;

public class Animator {
    private final int animationCount;

    Animator(int animationCount) {
        this.animationCount = animationCount;
    }

    public int getAnimationCount() {
        return animationCount;
    }
}
