// Stands in for Filament's glTF Animator (not served): the stand-in's models declare no animations.
package com.google.android.filament.gltfio;

public class Animator {
    Animator() {
    }

    public int getAnimationCount() {
        return 0;
    }
}
