// Stands in for Sceneform's ModelRenderable (not served): a model or shape as plain data; a loaded model is not parsed and is one submesh in a unit box.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Vector3;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    /** Loaded as glTF, so its instances carry a FilamentAsset. */
    final boolean filamentGltf;

    ModelRenderable(List<Material> materials, CollisionShape collisionShape, boolean filamentGltf) {
        super(materials, collisionShape);
        this.filamentGltf = filamentGltf;
    }

    private ModelRenderable(ModelRenderable other) {
        super(other);
        filamentGltf = other.filamentGltf;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ModelRenderable makeCopy() {
        return new ModelRenderable(this);
    }

    public static final class Builder {
        private Context context;
        private Uri sourceUri;
        private int sourceResourceId;
        private RenderableDefinition definition;
        private boolean filamentGltf;

        Builder() {
        }

        /** A raw resource holding the model. */
        public Builder setSource(Context context, int resourceId) {
            this.context = context;
            this.sourceResourceId = resourceId;
            this.sourceUri = null;
            this.definition = null;
            return this;
        }

        public Builder setSource(Context context, Uri uri) {
            this.context = context;
            this.sourceUri = uri;
            this.definition = null;
            return this;
        }

        /** Geometry built in code: one submesh per definition submesh, boxed by the vertices. */
        public Builder setSource(RenderableDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            this.filamentGltf = isFilamentGltf;
            return this;
        }

        /** Loading is immediate either way. */
        public Builder setAsyncLoadEnabled(boolean asyncLoadEnabled) {
            return this;
        }

        /** Completes at once; exceptionally when the source cannot be opened. */
        public CompletableFuture<ModelRenderable> build() {
            if (definition != null) {
                return CompletableFuture.completedFuture(new ModelRenderable(
                        definition.getMaterials(), definition.getBounds(), false));
            }
            try (InputStream ignored = sourceUri != null
                    ? context.getContentResolver().openInputStream(sourceUri)
                    : context.getResources().openRawResource(sourceResourceId)) {
                return CompletableFuture.completedFuture(new ModelRenderable(
                        Collections.singletonList(new Material()), new Box(Vector3.one(), Vector3.zero()), filamentGltf));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
