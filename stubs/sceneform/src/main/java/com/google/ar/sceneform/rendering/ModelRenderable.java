// Stands in for Sceneform's ModelRenderable (not served): a model or shape as plain data; a loaded model is one submesh in a unit box, with the animations its glTF declares.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Vector3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    /** Loaded as glTF, so its instances carry a FilamentAsset. */
    final boolean filamentGltf;
    /** Frames (at 24 per second) of each animation the loaded glTF declares. */
    int[] animationFrameCounts = new int[0];

    ModelRenderable(List<Material> materials, CollisionShape collisionShape, boolean filamentGltf) {
        super(materials, collisionShape);
        this.filamentGltf = filamentGltf;
    }

    private ModelRenderable(ModelRenderable other) {
        super(other);
        filamentGltf = other.filamentGltf;
        animationFrameCounts = other.animationFrameCounts;
    }

    /**
     * Reads the model as glTF 2.0, a GLB (header, JSON chunk, then a BIN chunk if any) or JSON alone, and throws as a loader
     * would on anything else. Each animation lasts as long as its samplers' latest input time.
     */
    static int[] animationFrameCounts(byte[] bytes) throws JSONException {
        ByteBuffer glb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        String json;
        if (bytes.length >= 4 && glb.getInt(0) == 0x46546C67) { // "glTF"
            int jsonEnd = bytes.length >= 20 ? 20 + glb.getInt(12) : -1;
            if (jsonEnd < 20 || jsonEnd > bytes.length || glb.getInt(4) != 2 || glb.getInt(8) != bytes.length
                    || glb.getInt(16) != 0x4E4F534A // "JSON"
                    || jsonEnd < bytes.length && (jsonEnd + 8 > bytes.length || glb.getInt(jsonEnd + 4) != 0x004E4942 // "BIN"
                            || glb.getInt(jsonEnd) < 0 || jsonEnd + 8 + glb.getInt(jsonEnd) > bytes.length)) {
                throw new JSONException("not a glTF 2.0 binary");
            }
            json = new String(bytes, 20, jsonEnd - 20, StandardCharsets.UTF_8);
        } else {
            json = new String(bytes, StandardCharsets.UTF_8);
        }
        JSONObject gltf = new JSONObject(json);
        if (!gltf.getJSONObject("asset").getString("version").startsWith("2.")) {
            throw new JSONException("not glTF 2.0");
        }
        JSONArray animations = gltf.optJSONArray("animations");
        int[] frames = new int[animations == null ? 0 : animations.length()];
        for (int i = 0; i < frames.length; i++) {
            JSONArray samplers = animations.getJSONObject(i).getJSONArray("samplers");
            double seconds = 0;
            for (int s = 0; s < samplers.length(); s++) {
                JSONObject input = gltf.getJSONArray("accessors").getJSONObject(samplers.getJSONObject(s).getInt("input"));
                seconds = Math.max(seconds, input.getJSONArray("max").getDouble(0));
            }
            frames[i] = (int) Math.round(seconds * 24);
        }
        return frames;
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

        /** Completes at once; exceptionally when the source cannot be opened or is no glTF 2.0. */
        public CompletableFuture<ModelRenderable> build() {
            if (definition != null) {
                return CompletableFuture.completedFuture(new ModelRenderable(
                        definition.getMaterials(), definition.getBounds(), false));
            }
            try (InputStream in = sourceUri != null
                    ? context.getContentResolver().openInputStream(sourceUri)
                    : context.getResources().openRawResource(sourceResourceId)) {
                ModelRenderable model = new ModelRenderable(
                        Collections.singletonList(new Material()), new Box(Vector3.one(), Vector3.zero()), filamentGltf);
                model.animationFrameCounts = animationFrameCounts(in.readAllBytes());
                return CompletableFuture.completedFuture(model);
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
