// Stands in for Sceneform's EngineInstance (not served): the one shared renderer engine.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.Engine;

public class EngineInstance {
    private static final EngineInstance INSTANCE = new EngineInstance();

    private final Engine filamentEngine = Engine.create();

    private EngineInstance() {
    }

    public static EngineInstance getEngine() {
        return INSTANCE;
    }

    public Engine getFilamentEngine() {
        return filamentEngine;
    }
}
