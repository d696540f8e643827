// Stands in for Sceneform's FixedHeightViewSizer (not served): a fixed height in metres, the width following the view's aspect.
package com.google.ar.sceneform.rendering;

import android.view.View;

import com.google.ar.sceneform.math.Vector3;

public class FixedHeightViewSizer implements ViewSizer {
    private final float heightMeters;

    public FixedHeightViewSizer(float heightMeters) {
        this.heightMeters = heightMeters;
    }

    /** An unmeasured view (zero size) is taken as square. */
    @Override
    public Vector3 getSize(View view) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        float aspect = w == 0 || h == 0 ? 1f : (float) w / h;
        return new Vector3(heightMeters * aspect, heightMeters, 0f);
    }
}
