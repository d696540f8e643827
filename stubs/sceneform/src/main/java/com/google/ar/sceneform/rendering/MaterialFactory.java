// Stands in for Sceneform's MaterialFactory (not served): plain materials holding a colour.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {
    private MaterialFactory() {
    }

    /**
     * The context goes unused here; Sceneform loads its built-in material through it.
     */
    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        Material material = new Material();
        material.setFloat3("color", color);
        return CompletableFuture.completedFuture(material);
    }

    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        Material material = new Material();
        material.setFloat4("color", color);
        return CompletableFuture.completedFuture(material);
    }
}
