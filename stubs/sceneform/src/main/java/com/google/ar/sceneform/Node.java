// Stands in for Sceneform's Node (not served): a scene graph node with local and world transforms, activation, renderable, light (set on the main thread only) and hit bounds.
package com.google.ar.sceneform;

import android.os.Looper;
import android.view.MotionEvent;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Matrix;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Light;
import com.google.ar.sceneform.rendering.Renderable;
import com.google.ar.sceneform.rendering.RenderableInstance;

import java.util.ArrayList;
import java.util.function.Consumer;

public class Node extends NodeParent {
    private NodeParent parent;
    private String name = "Node";
    private final Vector3 localPosition = new Vector3();
    private final Quaternion localRotation = new Quaternion();
    private final Vector3 localScale = Vector3.one();
    private boolean enabled = true;
    private boolean active;
    private boolean selectable = true;
    private Renderable renderable;
    private RenderableInstance renderableInstance;
    private Light light;

    public Node() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Null for a node without a parent and for a node directly under the scene. */
    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    /** Null detaches the node from its parent or from the scene. */
    public void setParent(Node parent) {
        setParentInternal(parent);
    }

    public Scene getScene() {
        if (parent instanceof Scene) {
            return (Scene) parent;
        }
        return parent instanceof Node ? ((Node) parent).getScene() : null;
    }

    NodeParent getParentInternal() {
        return parent;
    }

    void setParentInternal(NodeParent newParent) {
        if (newParent == parent) {
            return;
        }
        if (parent != null) {
            parent.children.remove(this);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.children.add(this);
        }
        updateActiveStatus();
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition.x = position.x;
        localPosition.y = position.y;
        localPosition.z = position.z;
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation.x, localRotation.y, localRotation.z, localRotation.w);
    }

    /** The rotation is stored normalised. */
    public void setLocalRotation(Quaternion rotation) {
        Quaternion q = rotation.normalized();
        localRotation.x = q.x;
        localRotation.y = q.y;
        localRotation.z = q.z;
        localRotation.w = q.w;
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale.x = scale.x;
        localScale.y = scale.y;
        localScale.z = scale.z;
    }

    public Vector3 getWorldPosition() {
        Node p = getParent();
        return p == null ? getLocalPosition() : p.getWorldModelMatrix().transformPoint(localPosition);
    }

    /** Sets the local position that puts the node at this world position under its parent. */
    public void setWorldPosition(Vector3 position) {
        Node p = getParent();
        setLocalPosition(p == null ? position : p.worldToLocalPoint(position));
    }

    public Quaternion getWorldRotation() {
        Node p = getParent();
        return p == null ? getLocalRotation() : Quaternion.multiply(p.getWorldRotation(), localRotation);
    }

    /** Sets the local rotation that gives this world rotation under the parent's rotation. */
    public void setWorldRotation(Quaternion rotation) {
        Node p = getParent();
        setLocalRotation(p == null ? rotation : Quaternion.multiply(p.getWorldRotation().inverted(), rotation.normalized()));
    }

    public Vector3 worldToLocalPoint(Vector3 point) {
        Matrix inverse = new Matrix();
        Matrix.invert(getWorldModelMatrix(), inverse);
        return inverse.transformPoint(point);
    }

    /** Turns the node so its forward axis (-Z) points along lookDirection, keeping world up as up. */
    public void setLookDirection(Vector3 lookDirection) {
        setLookDirection(lookDirection, Vector3.up());
    }

    public void setLookDirection(Vector3 lookDirection, Vector3 upDirection) {
        setWorldRotation(Quaternion.lookRotation(lookDirection, upDirection));
    }

    Matrix getWorldModelMatrix() {
        Matrix local = new Matrix();
        local.makeTrs(localPosition, localRotation, localScale);
        Node p = getParent();
        if (p == null) {
            return local;
        }
        Matrix world = new Matrix();
        Matrix.multiply(p.getWorldModelMatrix(), local, world);
        return world;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            updateActiveStatus();
        }
    }

    /** Active while enabled, in a scene, and under an active parent (or directly under the scene). */
    public boolean isActive() {
        return active;
    }

    private void updateActiveStatus() {
        Node p = getParent();
        boolean shouldBeActive = enabled && getScene() != null && (p == null || p.isActive());
        if (shouldBeActive != active) {
            active = shouldBeActive;
            if (active) {
                onActivate();
            } else {
                onDeactivate();
            }
        }
        for (Node child : new ArrayList<>(children)) {
            child.updateActiveStatus();
        }
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    /** Gives the node a new instance of the renderable (none for null) and returns it. */
    public RenderableInstance setRenderable(Renderable renderable) {
        if (renderableInstance != null) {
            renderableInstance.destroy();
        }
        this.renderable = renderable;
        renderableInstance = renderable == null ? null : new RenderableInstance(renderable);
        return renderableInstance;
    }

    public RenderableInstance getRenderableInstance() {
        return renderableInstance;
    }

    public Light getLight() {
        return light;
    }

    /** Throws IllegalStateException off the main thread. */
    public void setLight(Light light) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the UI thread.");
        }
        this.light = light;
    }

    /** Calls consumer on this node, then on every descendant; children removed on the way are still visited. */
    public void callOnHierarchy(Consumer<Node> consumer) {
        consumer.accept(this);
        for (Node child : new ArrayList<>(children)) {
            child.callOnHierarchy(consumer);
        }
    }

    /** Called once per frame while the node is active. */
    public void onUpdate(FrameTime frameTime) {
    }

    /** Returns true when the node handled the event. */
    public boolean onTouchEvent(HitTestResult hitTestResult, MotionEvent motionEvent) {
        return false;
    }

    void dispatchUpdate(FrameTime frameTime) {
        if (!active) {
            return;
        }
        onUpdate(frameTime);
        for (Node child : new ArrayList<>(children)) {
            child.dispatchUpdate(frameTime);
        }
    }

    /**
     * Distance along the ray (unit direction) to where it enters the renderable's collision box,
     * placed by this node's world transform; -1 when inactive, without a box, or missed.
     */
    float hitDistance(Vector3 origin, Vector3 direction) {
        if (!active || renderable == null || !(renderable.getCollisionShape() instanceof Box)) {
            return -1f;
        }
        Box box = (Box) renderable.getCollisionShape();
        Matrix world = getWorldModelMatrix();
        Vector3 scale = new Vector3();
        world.decomposeScale(scale);
        Quaternion rotation = getWorldRotation();
        Vector3 size = box.getSize();
        float[] half = {Math.abs(size.x * scale.x) / 2f, Math.abs(size.y * scale.y) / 2f, Math.abs(size.z * scale.z) / 2f};
        Vector3[] axes = {rotation.rotateVector(Vector3.right()), rotation.rotateVector(Vector3.up()), rotation.rotateVector(Vector3.back())};
        Vector3 toCenter = Vector3.subtract(world.transformPoint(box.getCenter()), origin);
        float tMin = -Float.MAX_VALUE;
        float tMax = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            float e = Vector3.dot(axes[i], toCenter);
            float f = Vector3.dot(axes[i], direction);
            if (Math.abs(f) > 1e-6f) {
                float t1 = (e + half[i]) / f;
                float t2 = (e - half[i]) / f;
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax || tMax < 0f) {
                    return -1f;
                }
            } else if (-e - half[i] > 0f || -e + half[i] < 0f) {
                return -1f;
            }
        }
        return tMin > 0f ? tMin : tMax;
    }
}
