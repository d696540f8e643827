// Stands in for Sceneform's ShapeFactory (not served): shapes as plain data, one submesh with a collision box of the shape's size.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

import java.util.Collections;

public final class ShapeFactory {
    private ShapeFactory() {
    }

    public static ModelRenderable makeCube(Vector3 size, Vector3 center, Material material) {
        return new ModelRenderable(Collections.singletonList(material), new Box(size, center), false);
    }

    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return new ModelRenderable(Collections.singletonList(material),
                new Box(new Vector3(2f * radius, height, 2f * radius), center), false);
    }

    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        return new ModelRenderable(Collections.singletonList(material),
                new Box(new Vector3(2f * radius, 2f * radius, 2f * radius), center), false);
    }
}
