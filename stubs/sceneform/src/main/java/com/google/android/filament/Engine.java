// Stands in for Filament's Engine (not served): nothing is rendered; it hands out its renderable manager.
package com.google.android.filament;

public class Engine {
    private final RenderableManager renderableManager = new RenderableManager();

    private Engine() {
    }

    public static Engine create() {
        return new Engine();
    }

    public RenderableManager getRenderableManager() {
        return renderableManager;
    }
}
