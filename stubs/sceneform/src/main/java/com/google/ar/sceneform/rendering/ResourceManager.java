// Stands in for Sceneform's ResourceManager (not served): with no renderer there are no resources to reclaim.
package com.google.ar.sceneform.rendering;

public class ResourceManager {
    private static final ResourceManager INSTANCE = new ResourceManager();

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public void reclaimReleasedResources() {
    }
}
