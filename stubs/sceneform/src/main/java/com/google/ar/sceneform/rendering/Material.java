// Stands in for Sceneform's Material (not served): no shader is compiled; it holds the parameters set on it by name.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

public class Material {
    private final HashMap<String, Object> parameters = new HashMap<>();

    Material() {
    }

    public static Builder builder() {
        return new Builder();
    }

    Material makeCopy() {
        Material copy = new Material();
        copy.parameters.putAll(parameters);
        return copy;
    }

    public void setBoolean(String name, boolean x) {
        parameters.put(name, x);
    }

    public void setFloat(String name, float x) {
        parameters.put(name, x);
    }

    public void setFloat3(String name, Color color) {
        parameters.put(name, new float[] {color.r, color.g, color.b});
    }

    public void setFloat4(String name, Color color) {
        parameters.put(name, new float[] {color.r, color.g, color.b, color.a});
    }

    public void setTexture(String name, Texture texture) {
        parameters.put(name, texture);
    }

    public void setExternalTexture(String name, ExternalTexture externalTexture) {
        parameters.put(name, externalTexture);
    }

    public static final class Builder {
        private Context context;
        private int resourceId;

        Builder() {
        }

        /** A raw resource holding the material source. */
        public Builder setSource(Context context, int resourceId) {
            this.context = context;
            this.resourceId = resourceId;
            return this;
        }

        /** Completes at once; exceptionally when the source resource cannot be opened. */
        public CompletableFuture<Material> build() {
            // The resource is opened only to see that it exists and its bytes are never read,
            // whereas Sceneform parses them as a compiled material.
            try (InputStream ignored = context.getResources().openRawResource(resourceId)) {
                return CompletableFuture.completedFuture(new Material());
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
