// Stands in for Sceneform's NodeParent (not served): what holds child nodes, a Node or the Scene.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    final ArrayList<Node> children = new ArrayList<>();
    private final List<Node> childrenView = Collections.unmodifiableList(children);

    /** A live, read-only view of the children. */
    public final List<Node> getChildren() {
        return childrenView;
    }

    /** Moves child here from whatever parent it had. */
    public final void addChild(Node child) {
        child.setParentInternal(this);
    }

    /** Does nothing when child is not a child of this parent. */
    public final void removeChild(Node child) {
        if (child.getParentInternal() == this) {
            child.setParentInternal(null);
        }
    }
}
