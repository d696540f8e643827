// Stands in for Sceneform's RenderableDefinition (not served): plain data, geometry built in code as vertices and submeshes.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Sceneform's RenderableDefinition also has public getters and setters for its vertices and
 * submeshes. Here both lists are copied once at build and are read only through package methods.
 */
public class RenderableDefinition {
    private final List<Vertex> vertices;
    private final List<Submesh> submeshes;

    private RenderableDefinition(List<Vertex> vertices, List<Submesh> submeshes) {
        this.vertices = new ArrayList<>(vertices);
        this.submeshes = new ArrayList<>(submeshes);
    }

    public static Builder builder() {
        return new Builder();
    }

    List<Material> getMaterials() {
        List<Material> materials = new ArrayList<>();
        for (Submesh submesh : submeshes) {
            materials.add(submesh.material);
        }
        return materials;
    }

    /** The smallest box holding every vertex (an empty box at the origin without vertices). */
    Box getBounds() {
        if (vertices.isEmpty()) {
            return new Box(Vector3.zero(), Vector3.zero());
        }
        Vector3 min = vertices.get(0).getPosition();
        Vector3 max = vertices.get(0).getPosition();
        for (Vertex vertex : vertices) {
            Vector3 p = vertex.getPosition();
            min = new Vector3(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
            max = new Vector3(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
        }
        return new Box(Vector3.subtract(max, min), Vector3.lerp(min, max, 0.5f));
    }

    public static final class Builder {
        private List<Vertex> vertices = new ArrayList<>();
        private List<Submesh> submeshes = new ArrayList<>();

        Builder() {
        }

        public Builder setVertices(List<Vertex> vertices) {
            this.vertices = vertices;
            return this;
        }

        public Builder setSubmeshes(List<Submesh> submeshes) {
            this.submeshes = submeshes;
            return this;
        }

        public RenderableDefinition build() {
            return new RenderableDefinition(vertices, submeshes);
        }
    }

    /**
     * Sceneform's Submesh also carries a name and has public getters and setters. Here it holds
     * only its indices and material, which are fixed at build.
     */
    public static class Submesh {
        private final List<Integer> triangleIndices;
        private final Material material;

        private Submesh(List<Integer> triangleIndices, Material material) {
            this.triangleIndices = triangleIndices;
            this.material = material;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private List<Integer> triangleIndices = new ArrayList<>();
            private Material material;

            Builder() {
            }

            public Builder setTriangleIndices(List<Integer> triangleIndices) {
                this.triangleIndices = new ArrayList<>(triangleIndices);
                return this;
            }

            public Builder setMaterial(Material material) {
                this.material = material;
                return this;
            }

            public Submesh build() {
                return new Submesh(triangleIndices, material);
            }
        }
    }
}
