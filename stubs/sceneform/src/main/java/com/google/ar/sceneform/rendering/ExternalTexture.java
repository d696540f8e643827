// Stands in for Sceneform's ExternalTexture (not served): a Surface over a SurfaceTexture for a player to draw into.
package com.google.ar.sceneform.rendering;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class ExternalTexture {
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public ExternalTexture() {
        surfaceTexture = new SurfaceTexture(0);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }
}
