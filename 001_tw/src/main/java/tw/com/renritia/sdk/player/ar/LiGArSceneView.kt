/*
 * A Sceneform scene view that sends each touch to the first selectable node it hits through its
 * own touch event system, and falls back to the standard handling when no such node is hit.
 */
package tw.com.renritia.sdk.player.ar

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.TouchEventSystem

class LiGArSceneView : ArSceneView {

    private val touchEventSystem = TouchEventSystem()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {
        val hitTestResults: List<HitTestResult> = scene.hitTestAll(motionEvent)
        // Hits without a node, or on nodes that are not selectable, are skipped.
        val hitTestResult = hitTestResults.firstOrNull { it.node?.isSelectable ?: false }

        return if (hitTestResult != null) {
            touchEventSystem.onTouchEvent(hitTestResult, motionEvent)
            // Returning true consumes the event, so the base view never sees it.
            true
        } else {
            super.onTouchEvent(motionEvent)
        }
    }
}
