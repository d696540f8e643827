// Stands in for Filament's glTF FilamentAsset (not served): a loaded model's entities, material instances and animator.
package com.google.android.filament.gltfio;

import com.google.android.filament.MaterialInstance;

public class FilamentAsset {
    private final int[] entities;
    private final MaterialInstance[] materialInstances;
    private final Animator animator;

    public FilamentAsset(int[] entities, MaterialInstance[] materialInstances, int animationCount) {
        this.entities = entities;
        this.materialInstances = materialInstances;
        this.animator = new Animator(animationCount);
    }

    public int[] getEntities() {
        return entities;
    }

    public MaterialInstance[] getMaterialInstances() {
        return materialInstances;
    }

    public Animator getAnimator() {
        return animator;
    }
}
