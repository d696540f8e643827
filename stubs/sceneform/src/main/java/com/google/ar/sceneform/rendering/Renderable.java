// Stands in for Sceneform's Renderable (not served): plain data, one material per submesh, a render priority and a collision shape.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.CollisionShape;

import java.util.ArrayList;
import java.util.List;

public abstract class Renderable {
    private final ArrayList<Material> materials = new ArrayList<>();
    private int renderPriority = 4;
    private CollisionShape collisionShape;

    Renderable(List<Material> materials, CollisionShape collisionShape) {
        this.materials.addAll(materials);
        this.collisionShape = collisionShape;
    }

    /** A copy with copies of the materials (a submesh may have none). */
    Renderable(Renderable other) {
        for (Material material : other.materials) {
            materials.add(material == null ? null : material.makeCopy());
        }
        renderPriority = other.renderPriority;
        collisionShape = other.collisionShape;
    }

    public int getSubmeshCount() {
        return materials.size();
    }

    public Material getMaterial() {
        return getMaterial(0);
    }

    public Material getMaterial(int submeshIndex) {
        return materials.get(submeshIndex);
    }

    public void setMaterial(int submeshIndex, Material material) {
        materials.set(submeshIndex, material);
    }

    public int getRenderPriority() {
        return renderPriority;
    }

    /**
     * The value is stored as given, with no range check; Sceneform clamps it to its range of 0
     * through 7.
     */
    public void setRenderPriority(int renderPriority) {
        this.renderPriority = renderPriority;
    }

    public CollisionShape getCollisionShape() {
        return collisionShape;
    }

    public void setCollisionShape(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public abstract Renderable makeCopy();
}
