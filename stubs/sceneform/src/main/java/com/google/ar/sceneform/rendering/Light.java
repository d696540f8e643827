// Stands in for Sceneform's Light (not served): plain data, a light's type, colour, falloff radius and intensity.
package com.google.ar.sceneform.rendering;

public class Light {
    /**
     * Only the directional type is declared in this stub; Sceneform also offers point, spotlight
     * and focused spotlight types.
     */
    public enum Type { DIRECTIONAL }

    private final Type type;
    private final Color color;
    private final float falloffRadius;
    private final float intensity;

    private Light(Builder builder) {
        type = builder.type;
        color = builder.color;
        falloffRadius = builder.falloffRadius;
        intensity = builder.intensity;
    }

    public static Builder builder(Type type) {
        return new Builder(type);
    }

    public static final class Builder {
        private final Type type;
        private Color color = new Color(1f, 1f, 1f);
        private float falloffRadius;
        private float intensity;

        Builder(Type type) {
            this.type = type;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setFalloffRadius(float falloffRadius) {
            this.falloffRadius = falloffRadius;
            return this;
        }

        public Builder setIntensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Light build() {
            return new Light(this);
        }
    }
}
