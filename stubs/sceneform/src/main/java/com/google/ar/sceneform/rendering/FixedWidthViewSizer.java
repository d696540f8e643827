// Stands in for Sceneform's FixedWidthViewSizer (not served): a fixed width in metres, the height following the view's aspect.
package com.google.ar.sceneform.rendering;

import android.view.View;

import com.google.ar.sceneform.math.Vector3;

public class FixedWidthViewSizer implements ViewSizer {
    private final float widthMeters;

    public FixedWidthViewSizer(float widthMeters) {
        this.widthMeters = widthMeters;
    }

    /** An unmeasured view (zero size) is taken as square. */
    @Override
    public Vector3 getSize(View view) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        float aspect = w == 0 || h == 0 ? 1f : (float) h / w;
        return new Vector3(widthMeters, widthMeters * aspect, 0f);
    }
}
