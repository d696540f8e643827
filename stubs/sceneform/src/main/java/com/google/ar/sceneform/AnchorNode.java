// Stands in for Sceneform's AnchorNode (not served): with no AR device there is no anchor, so it is a plain node that is placed by hand.
package com.google.ar.sceneform;

public class AnchorNode extends Node {
    public AnchorNode() {
    }
}
