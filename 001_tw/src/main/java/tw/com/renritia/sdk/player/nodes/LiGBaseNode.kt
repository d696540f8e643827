/*
 * Wraps a Sceneform node with touch gestures, per-frame camera tracking, alpha control, cloning
 * and teardown for the SDK's AR nodes. Touch events enter through onTouchEvent, which feeds a
 * scale detector first and a gesture detector second, and these call the public listener
 * properties. Each frame, onUpdate measures the distance to the camera for subclasses and, when
 * enabled, turns the node toward the camera. Setting onScreenListener starts a repeating timer
 * that reports elapsed time. Release cancels that timer and tears down children, detectors and
 * listeners, leaving the node with no context.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.annotation.RawRes
import androidx.core.content.ContextCompat
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Light
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.rendering.ResourceManager
import com.gorisse.thomas.sceneform.scene.await
import java.util.Timer
import java.util.TimerTask

open class LiGBaseNode(var context: Context?) : Node(), Cloneable {
    /**
     * When true, onUpdate turns the node toward the camera every frame; it is changed through
     * setFacingCamera.
     */
    private var isFacingCamera: Boolean = false
    /**
     * Last value accepted by setAlpha and read back by getAlpha; it starts fully opaque.
     */
    private var alpha: Float = 1f
    /**
     * The one active timer behind onScreenListener; it is cancelled whenever the listener is set,
     * replaced when the new listener is non-null, and cancelled by release.
     */
    private var watchedTimer: LookAtTimer? = null
    private var mScaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetector? = null

    var onClickListener: ((LiGBaseNode) -> Unit)? = null
    var onLongClickListener: ((LiGBaseNode) -> Unit)? = null
    private var onScaleListener: ((ScaleGestureDetector)->Unit)? = null
    var onScrollListener: ((e1: MotionEvent?, e2: MotionEvent?, x: Float, y: Float) -> Unit)? = null

    internal var onScreenListener: ((node: LiGBaseNode, elapsed: Long) -> Unit)? = null
        set(value) {
            // Any value cancels the previous timer, so a null one stops the reports and the old
            // timer stops before a new one starts.
            //cancel
            watchedTimer?.cancel()
            if(value != null) {
                watchedTimer = LookAtTimer(this ,value)
                // Reporting starts right away, and the callback runs on the timer's own thread,
                // not the UI thread.
                watchedTimer?.run()
            }

            field = value
        }

    internal var onDistanceListener: ((node: LiGBaseNode, distance: Float) -> Unit)? = null

    init {
        // Without a context no scale detector is built, so pinches are ignored.
        mScaleDetector = context?.let { ScaleGestureDetector(it, object: ScaleGestureDetector.SimpleOnScaleGestureListener(){
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // Returning true lets the detector keep sending onScale events for this pinch.
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                onScaleListener?.invoke(detector)
                Log.e("SCALE", "onScale, $onScaleListener")

                return true
            }
        }) }

        // The listeners are read when each event arrives, so they can be replaced at any time
        // after construction.
        gestureDetector = GestureDetector(this.context, object: GestureDetector.SimpleOnGestureListener(){
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onClickListener?.invoke(this@LiGBaseNode)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                onScrollListener?.invoke(e1, e2, distanceX, distanceY)
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                onLongClickListener?.invoke(this@LiGBaseNode)
            }
        })

    }

    override fun onUpdate(frameTime: FrameTime) {
        // A disabled node skips both distance reporting and camera facing.
        if(!isEnabled) return
        //do on update works
        calculateDistance()

        if(isFacingCamera) facingCamera()

    }

    //每次更新面向使用者
    private fun facingCamera() {
        // A node not yet attached to a scene has no camera, so it is left as it is.
        val camera = scene?.camera ?: return

        // Get the camera's position
        val cameraPosition = camera.worldPosition

        // Calculate the direction vector from the camera to the node
        val direction = Vector3.subtract(worldPosition, cameraPosition)

        // Calculate the rotation needed to make the node face the camera
        val lookRotation = Quaternion.lookRotation(direction, Vector3.up())

        //make node look horizontally
        lookRotation.x = 0f
        lookRotation.z = 0f

        // Apply the rotation to the node
        worldRotation = lookRotation
    }


    /**
     * Null is treated as false.
     */
    public fun setFacingCamera(enabled: Boolean?) {
        isFacingCamera = enabled ?: false
    }

    override fun onTouchEvent(hitTestResult: HitTestResult?, motionEvent: MotionEvent): Boolean {
        // The scale detector sees every event first; while a pinch is in progress the gesture
        // detector gets nothing, so a two-finger pinch does not also fire taps or scrolls.
        mScaleDetector?.onTouchEvent(motionEvent)
        if(mScaleDetector?.isInProgress == true) return true
        gestureDetector?.onTouchEvent(motionEvent)

        // The event is always reported as handled, even when no listener is set.
        return true
    }

    fun removeOnClickListener(){
        onClickListener = null
    }

    fun removeOnScrollListener(){
        onScrollListener = null
    }

    fun removeOnLongClickListener(){
        onLongClickListener = null
    }

    fun setOnScaleListener(listener: ((ScaleGestureDetector)->Unit)?) {
        onScaleListener = listener
        Log.e("SCALE", "setOnScaleListener, " + onScaleListener)
    }

    fun getOnScaleListener(): ((ScaleGestureDetector)->Unit)? {
        return onScaleListener
    }

    fun removeOnScaleListener(){
        onScaleListener = null
    }

    /**
     * Hook for subclasses, called on every enabled frame with the node's distance from the camera
     * in world units.
     */
    open fun onDistanceCalculated(distance: Float) {

    }

    private fun calculateDistance() {
        val camera = scene?.camera ?: return
        val cameraPos = camera.worldPosition

        // Example: a node at (0, 0, -2) with the camera at the origin gives a distance of 2.
        val distance = Vector3.subtract(worldPosition, cameraPos).length()
        onDistanceCalculated(distance)
    }

    /**
     * True only for a Box shape with at least one positive dimension; for example, size (0, 0.2,
     * 0) gives true, and any other shape type gives false.
     */
    private fun collisionShapeExisted(): Boolean{
        val collisionShape = renderable?.collisionShape
        if(collisionShape is Box){
            val size = collisionShape.size
            size?.let {
                val max: Float = maxOf(maxOf(it.x, it.y), it.z)
                return max > 0
            }
        }
        return false
    }

    open fun setAlpha(value: Float) {
        // The stored value falls back to 1 when outside 0 to 1; for example, 1.5 is stored as 1.
        alpha = if(value in 0f..1f) value else 1f

        // A fully transparent node stops being selectable.
        if(value == 0f) isSelectable = false

        // A view renderable is faded through its Android view; any other renderable is faded by
        // setting alpha parameters on every submesh material of this node and all its descendants.
        if(renderable is ViewRenderable){
            with(renderable as ViewRenderable){
                view?.alpha = value
            }
        }else{
            // callOnHierarchy visits this node and its descendants; nodes without a renderable are
            // skipped.
            callOnHierarchy {
                with(it.renderable?: return@callOnHierarchy){
                    for (index in 0 until submeshCount) {
                        val mtl = getMaterial(index)
                        mtl.setBoolean("enableAlpha", true)
                        mtl.setFloat("alphaFactor", value)
                        setMaterial(index, mtl)
                    }
                }

            }
        }
    }

    public fun getAlpha(): Float {
        return alpha
    }

    open fun release() {
        // The onScreen timer is stopped first, so it no longer reports a node that is being torn
        // down.
        watchedTimer?.cancel()

        // The node is removed from the scene and disabled before its renderable instance is
        // destroyed.
        setParent(null)
        isEnabled = false
        renderableInstance?.destroy()

        // Asks the resource manager to free released resources now.
        ResourceManager.getInstance().reclaimReleasedResources()
        renderable = null

        // a released child detaches itself, so a copy of the LiG children is walked
        for (node in children.filterIsInstance<LiGBaseNode>()) {
            node.release()
        }

        // With the context and detectors gone, the node can no longer check permissions or load
        // models.
        context = null
        mScaleDetector = null
        gestureDetector = null

        onClickListener = null
        onDistanceListener = null
        onScaleListener = null
        onScrollListener = null
        onLongClickListener = null
        onScreenListener = null
    }

    public override fun clone(): LiGBaseNode {
        // Only the name, transform and a copy of the renderable are carried over; listeners, alpha
        // and the facing flag keep their defaults in the copy.
        val node = LiGBaseNode(context).apply {
            name = this@LiGBaseNode.name + "_copy"
            localPosition = this@LiGBaseNode.localPosition
            localRotation = this@LiGBaseNode.localRotation
            localScale = this@LiGBaseNode.localScale
            renderable = this@LiGBaseNode.renderable?.makeCopy()
        }

        // Children are cloned recursively, but only LiGBaseNode children; plain Nodes, such as
        // lights added by addLight, are left out.
        for (child in this.children){
            if(child is LiGBaseNode){
                val clonedChild = child.clone()
                node.addChild(clonedChild)
            }
        }

        return node;
    }

    fun checkPermission(permission: String): Boolean{
        return context?.let {
            // Returns false once the context has been cleared, for example after release.
            return ContextCompat.checkSelfPermission(it, permission) == PackageManager.PERMISSION_GRANTED
        }
        ?: false
    }

    public fun addLight(position: Vector3){
        // The light sits on its own child node, so it moves with this node.
        val light = Node()
        light.localPosition = position
        light.light = Light.builder(Light.Type.DIRECTIONAL)
            .setColor(
                Color(
                    android.graphics.Color.WHITE
                )
            )
            .setFalloffRadius(3f)
            .setIntensity(100000f)
            .build()
        addChild(light)
    }

    suspend fun loadModel(@RawRes modelResource: Int): ModelRenderable{
        // Suspends until the glTF model has finished loading asynchronously.
        return ModelRenderable.builder()
            .setSource(context, modelResource)
            .setIsFilamentGltf(true)
            .setAsyncLoadEnabled(true)
            .await()
    }


    // Reports to the task how long it has been running, once per period
    private class LookAtTimer(
        private val node: LiGBaseNode,
        private val task: ((node: LiGBaseNode, elapsed: Long) -> Unit)?
    ): Timer(node.name + "-timer", false){
        companion object {
            private const val periodDuration = 500L //ms
        }

        /**
         * Counts ticks, and elapsed() turns the count into milliseconds; for example, 3 ticks give
         * 1500.
         */
        private var elapsedCount = 0

        private fun increment(){ elapsedCount += 1 }

        private fun elapsed(): Long {
            return elapsedCount * periodDuration
        }

        /**
         * Schedules a tick with no delay and then one every 500 ms; the timer thread is not a
         * daemon and keeps running until cancel is called.
         */
        fun run(){
            schedule(object: TimerTask() {
                override fun run() {
                    // Incrementing before the call makes the first report 500 ms rather than 0.
                    increment()
                    task?.invoke(node, elapsed())
                }
            }, 0, periodDuration)
        }
    }
}
