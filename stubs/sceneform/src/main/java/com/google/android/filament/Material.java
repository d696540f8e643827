// Stands in for Filament's Material (not served): nothing is compiled; it makes material instances.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {
    private Material() {
    }

    public MaterialInstance createInstance() {
        return new MaterialInstance();
    }

    public static class Builder {
        public Builder() {
        }

        public Builder payload(Buffer buffer, int size) {
            return this;
        }

        public Material build(Engine engine) {
            return new Material();
        }
    }
}
