// Stands in for Sceneform's CollisionShape (not served): the shape a renderable is hit-tested by.
package com.google.ar.sceneform.collision;

public abstract class CollisionShape {
}
