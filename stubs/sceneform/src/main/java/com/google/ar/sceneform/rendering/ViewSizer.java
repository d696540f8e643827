// Stands in for Sceneform's ViewSizer (not served): how large in metres a view is shown.
package com.google.ar.sceneform.rendering;

import android.view.View;

import com.google.ar.sceneform.math.Vector3;

public interface ViewSizer {
    /** Width and height in metres for the measured view. */
    Vector3 getSize(View view);
}
