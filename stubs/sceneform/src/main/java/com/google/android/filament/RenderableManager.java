// Stands in for Filament's RenderableManager (not served): keeps the material instance set on each primitive of each renderable.
package com.google.android.filament;

import java.util.HashMap;

public class RenderableManager {
    private final HashMap<Integer, HashMap<Integer, MaterialInstance>> materialInstances = new HashMap<>();

    RenderableManager() {
    }

    /** Every entity of the stand-in's assets is renderable, and its instance is the entity itself; 0 means none. */
    public int getInstance(int entity) {
        return entity;
    }

    public void setMaterialInstanceAt(int instance, int primitiveIndex, MaterialInstance materialInstance) {
        materialInstances.computeIfAbsent(instance, k -> new HashMap<>()).put(primitiveIndex, materialInstance);
    }
}
