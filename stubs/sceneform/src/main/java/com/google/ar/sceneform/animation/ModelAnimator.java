// Stands in for Sceneform's ModelAnimator (not served): an ObjectAnimator stepping a model animation's frame.
package com.google.ar.sceneform.animation;

import android.animation.ObjectAnimator;
import android.util.Property;

import com.google.ar.sceneform.rendering.RenderableInstance;

public final class ModelAnimator {
    private static final Property<ModelAnimation, Integer> FRAME = new Property<ModelAnimation, Integer>(Integer.class, "frame") {
        @Override
        public Integer get(ModelAnimation animation) {
            return animation.frame;
        }

        @Override
        public void set(ModelAnimation animation, Integer frame) {
            animation.frame = frame;
        }
    };

    private ModelAnimator() {
    }

    /** Throws IndexOutOfBoundsException when the model has no animation at that index. */
    public static ObjectAnimator ofAnimationFrame(RenderableInstance renderableInstance, int animationIndex, int[] frames) {
        return ObjectAnimator.ofInt(renderableInstance.getAnimation(animationIndex), FRAME, frames);
    }
}
