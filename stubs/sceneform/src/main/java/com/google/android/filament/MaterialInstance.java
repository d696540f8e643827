// Stands in for Filament's MaterialInstance (not served): holds the parameters set on it by name.
package com.google.android.filament;

import java.util.HashMap;

public class MaterialInstance {
    private final HashMap<String, float[]> parameters = new HashMap<>();

    public MaterialInstance() {
    }

    public void setParameter(String name, float x, float y, float z, float w) {
        parameters.put(name, new float[] {x, y, z, w});
    }
}
