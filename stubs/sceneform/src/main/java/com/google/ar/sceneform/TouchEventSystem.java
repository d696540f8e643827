// Stands in for Sceneform's TouchEventSystem (not served): hands a touch gesture to the node its down event hit.
package com.google.ar.sceneform;

import android.view.MotionEvent;

public class TouchEventSystem {
    private Node touchTarget;

    public TouchEventSystem() {
    }

    /**
     * A down event (or any event while no gesture is going on) picks the hit node as the target;
     * the rest of the gesture goes to that node until the finger lifts or the gesture is cancelled.
     */
    public void onTouchEvent(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || touchTarget == null) {
            touchTarget = hitTestResult.getNode();
        }
        Node target = touchTarget;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
        }
        if (target != null) {
            target.onTouchEvent(hitTestResult, motionEvent);
        }
    }
}
