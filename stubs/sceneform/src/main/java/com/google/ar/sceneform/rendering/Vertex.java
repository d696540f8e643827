// Stands in for Sceneform's Vertex (not served): plain data, a vertex's position, normal and texture coordinate.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public class Vertex {
    private final Vector3 position;
    private final Vector3 normal;
    private final UvCoordinate uvCoordinate;

    private Vertex(Builder builder) {
        position = builder.position;
        normal = builder.normal;
        uvCoordinate = builder.uvCoordinate;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This is package-private and is the only getter here, while Sceneform's Vertex has public
     * getters for its position, normal and UV coordinate.
     */
    Vector3 getPosition() {
        return position;
    }

    public static class UvCoordinate {
        public float x;
        public float y;

        public UvCoordinate(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static final class Builder {
        private Vector3 position = Vector3.zero();
        private Vector3 normal;
        private UvCoordinate uvCoordinate;

        Builder() {
        }

        public Builder setPosition(Vector3 position) {
            this.position = new Vector3(position);
            return this;
        }

        public Builder setNormal(Vector3 normal) {
            this.normal = normal;
            return this;
        }

        public Builder setUvCoordinate(UvCoordinate uvCoordinate) {
            this.uvCoordinate = uvCoordinate;
            return this;
        }

        public Vertex build() {
            return new Vertex(this);
        }
    }
}
