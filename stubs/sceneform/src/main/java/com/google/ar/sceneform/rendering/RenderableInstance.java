// Stands in for Sceneform's RenderableInstance (not served): a node's use of a renderable with its model's animations.
package com.google.ar.sceneform.rendering;

import android.animation.ObjectAnimator;

import com.google.android.filament.MaterialInstance;
import com.google.android.filament.gltfio.FilamentAsset;
import com.google.ar.sceneform.animation.ModelAnimation;
import com.google.ar.sceneform.animation.ModelAnimator;

import java.util.ArrayList;

public class RenderableInstance {
    private final Renderable renderable;
    private final FilamentAsset filamentAsset;
    private final ArrayList<ModelAnimation> animations = new ArrayList<>();

    /** A glTF model gets an asset with one entity and one material instance per submesh. */
    public RenderableInstance(Renderable renderable) {
        this.renderable = renderable;
        if (renderable instanceof ModelRenderable && ((ModelRenderable) renderable).filamentGltf) {
            int count = renderable.getSubmeshCount();
            int[] entities = new int[count];
            MaterialInstance[] materialInstances = new MaterialInstance[count];
            for (int i = 0; i < count; i++) {
                entities[i] = i + 1;
                materialInstances[i] = new MaterialInstance();
            }
            for (int frameCount : ((ModelRenderable) renderable).animationFrameCounts) {
                animations.add(new ModelAnimation(frameCount));
            }
            filamentAsset = new FilamentAsset(entities, materialInstances, animations.size());
        } else {
            filamentAsset = null;
        }
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public int getMaterialsCount() {
        return renderable.getSubmeshCount();
    }

    /** Null unless the renderable was loaded as glTF. */
    public FilamentAsset getFilamentAsset() {
        return filamentAsset;
    }

    public boolean hasAnimations() {
        return !animations.isEmpty();
    }

    public int getAnimationCount() {
        return animations.size();
    }

    public ModelAnimation getAnimation(int animationIndex) {
        return animations.get(animationIndex);
    }

    /** An animator over all the model's animations, each over its own length. */
    public ObjectAnimator animate(boolean repeat) {
        ObjectAnimator animator = ModelAnimator.ofAllAnimations(this);
        if (repeat) {
            animator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        return animator;
    }

    /** Nothing is drawn, so there is nothing to free. */
    public void destroy() {
    }
}
