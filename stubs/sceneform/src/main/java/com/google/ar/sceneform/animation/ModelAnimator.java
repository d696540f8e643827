// Stands in for Sceneform's ModelAnimator (not served): an ObjectAnimator stepping a model animation's frame, or all of them.
package com.google.ar.sceneform.animation;

import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.animation.LinearInterpolator;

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

    /** All the model's animations at one frame, each held at its last. */
    private static final Property<RenderableInstance, Integer> ALL_FRAMES = new Property<RenderableInstance, Integer>(Integer.class, "frames") {
        @Override
        public Integer get(RenderableInstance renderableInstance) {
            int frame = 0;
            for (int i = 0; i < renderableInstance.getAnimationCount(); i++) {
                frame = Math.max(frame, renderableInstance.getAnimation(i).frame);
            }
            return frame;
        }

        @Override
        public void set(RenderableInstance renderableInstance, Integer frame) {
            for (int i = 0; i < renderableInstance.getAnimationCount(); i++) {
                ModelAnimation animation = renderableInstance.getAnimation(i);
                animation.frame = Math.min(frame, animation.getFrameCount());
            }
        }
    };

    private ModelAnimator() {
    }

    /** Throws IndexOutOfBoundsException when the model has no animation at that index. */
    public static ObjectAnimator ofAnimationFrame(RenderableInstance renderableInstance, int animationIndex, int[] frames) {
        return ObjectAnimator.ofInt(renderableInstance.getAnimation(animationIndex), FRAME, frames);
    }

    /** One animator over all the model's animations, each stepping its frames (24 a second) over its own length; it lasts as long as the longest. */
    public static ObjectAnimator ofAllAnimations(RenderableInstance renderableInstance) {
        int frames = 0;
        for (int i = 0; i < renderableInstance.getAnimationCount(); i++) {
            frames = Math.max(frames, renderableInstance.getAnimation(i).getFrameCount());
        }
        ObjectAnimator animator = ObjectAnimator.ofInt(renderableInstance, ALL_FRAMES, 0, frames);
        animator.setDuration(frames * 1000L / 24);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }
}
