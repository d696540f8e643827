// Stands in for Sceneform's ArSceneView (not served): a view holding the Scene that, while resumed, runs a frame on the main looper every 16 ms.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class ArSceneView extends FrameLayout {
    private static final long FRAME_MILLIS = 16;

    private final Scene scene = new Scene(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameCallback = this::doFrame;
    private boolean resumed;
    private long startMillis;
    private long lastFrameMillis;
    private Frame arFrame;

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scene getScene() {
        return scene;
    }

    /** The latest frame, null until the first frame after resume; its camera pose is the scene camera's at that frame. */
    public Frame getArFrame() {
        return arFrame;
    }

    public void resume() {
        if (resumed) {
            return;
        }
        resumed = true;
        lastFrameMillis = SystemClock.uptimeMillis();
        if (startMillis == 0) {
            startMillis = lastFrameMillis;
        }
        handler.postDelayed(frameCallback, FRAME_MILLIS);
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(frameCallback);
    }

    private void doFrame() {
        long now = SystemClock.uptimeMillis();
        FrameTime frameTime = new FrameTime((now - startMillis) / 1000f, (now - lastFrameMillis) / 1000f);
        lastFrameMillis = now;
        Vector3 position = scene.getCamera().getWorldPosition();
        Quaternion rotation = scene.getCamera().getWorldRotation();
        arFrame = new Frame(new Pose(new float[] {position.x, position.y, position.z},
                new float[] {rotation.x, rotation.y, rotation.z, rotation.w}));
        scene.dispatchUpdate(frameTime);
        if (resumed) {
            handler.postDelayed(frameCallback, FRAME_MILLIS);
        }
    }
}
