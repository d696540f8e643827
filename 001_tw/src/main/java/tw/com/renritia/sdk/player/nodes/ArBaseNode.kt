/*
 * Turns an AR object model into a placed, touchable and animated scene node. On construction it
 * copies the model's transform, alpha, name, visibility and camera-facing flag onto the node.
 * Outside editing mode it also lets each model event register itself, and readActions then builds
 * one action group tree per event and pre-downloads any audio those actions need. runActions later
 * plays an event's groups in id order, waiting for each group's job before starting the next.
 * Touches give two-finger pinch scaling and one-finger yaw dragging, and builder methods return
 * animators for moves, rotations, scaling, fades, orbits and rectangle paths. The node is also its
 * own Glide file target, and release stops action jobs, clears the Glide request and frees the
 * media player.
 */
package tw.com.renritia.sdk.player.nodes

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.MotionEvent
import android.view.animation.LinearInterpolator

import androidx.annotation.RequiresApi

import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.QuaternionEvaluator
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.math.Vector3Evaluator
import com.google.ar.sceneform.rendering.Renderable

import java.io.File
import java.net.URL
import java.util.EnumMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

import tw.com.renritia.sdk.player.actions.ActionGroup
import tw.com.renritia.sdk.player.extension.isAvailable
import tw.com.renritia.sdk.player.extension.toEulerAngle
import tw.com.renritia.sdk.player.extension.toQuaternion
import tw.com.renritia.sdk.player.extension.toRadians
import tw.com.renritia.sdk.player.model.ArActionEnum
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.model.ArEventEnum
import tw.com.renritia.sdk.player.model.ArObject
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.model.VibrateTypeEnum

/**
 * Base node for one AR object. It implements Glide's Target<File> itself, so texture downloads
 * started in loadTexture report back to this node.
 */
open class ArBaseNode(context: Context, val arObject: ArObjectModel) : LiGBaseNode(context), Target<File> {

    companion object {
        /**
         * Builds a node from an empty ArObject, which gives whatever defaults that model's
         * accessors produce.
         */
        fun default(context: Context): ArBaseNode = ArBaseNode(context, ArObjectModel(ArObject()))

        private const val TAG = "ArBaseNode"
    }

    /**
     * Handler bound to the main looper, for posting work onto the UI thread.
     */
    protected val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced on every vibrate call with the vibrator the current API level provides.
     */
    var vibrator: Vibrator? = null
    /**
     * Created on first playAudio, reused for later clips, and released and set back to null in
     * release.
     */
    protected var mediaPlayer: MediaPlayer? = null
    var isSubNode: Boolean = false

    /**
     * Set once loadTexture has handed a request to Glide; release checks it so Glide is asked to
     * clear only a target it actually loaded into.
     */
    private var glideLoaded: Boolean = false
    private val actionsRootGroup = ActionGroup.rootGroup()
    /**
     * One root ActionGroup per event type. readActions fills it and runActions plays it; an event
     * with no entry plays nothing.
     */
    private val events = EnumMap<ArEventEnum, ActionGroup>(ArEventEnum::class.java)
    /**
     * Action jobs that stopAction cancels: each runActions run while it lasts. Runs start on the
     * main and the default threads, so the list is safe to change while stopAction walks it.
     */
    private var jobs: MutableList<Job> = CopyOnWriteArrayList()

    /**
     * Pixel distance between the first two pointers at the previous pinch event. 0 means no
     * baseline yet, so the next move only records a distance and does not scale.
     */
    private var lastDistance: Float = 0f
    /**
     * X of the previous one-finger move, used to turn each move into an incremental rotation; null
     * between gestures.
     */
    private var lastTouchEventX: Float? = null

    private var isScalingFromWorldAnchor: Boolean = false
    private var worldAnchorPoint: Vector3? = null
    private var initialScaleAtAnchor: Vector3? = null
    private val worldDragSensitivity = 0.5f
    /**
     * Each scale axis is clamped to this range during pinching, so a pinch can't collapse or blow
     * up the model.
     */
    private val minScaleFactor = 0.1f
    private val maxScaleFactor = 10.0f

    private var isDragging: Boolean = false
    private var initialDownX: Float = 0f
    /**
     * Horizontal pixels the finger must travel from the down point before a one-finger drag starts
     * rotating; smaller jitters still reach super as taps.
     */
    private val touchSlop: Float = 15f
    /**
     * Degrees of yaw per pixel of horizontal drag; a 50 px drag turns the node 20°.
     */
    private val rotationRateDegrees: Float = 0.4f

    /**
     * Transform and flags are applied first; event actions are wired only outside editing mode, so
     * an object being edited doesn't react to events.
     */
    init {
        applyModelParams()
        if (!arObject.editing) {
            applyEventParams()
        }
    }

    /**
     * Forwards every distance update to onDistanceListener after the base class has handled it.
     */
    override fun onDistanceCalculated(distance: Float) {
        super.onDistanceCalculated(distance)

        onDistanceListener?.invoke(this, distance)
    }

    /**
     * Returns true, consuming the event, while a pinch or a rotating drag is in progress;
     * everything else, including a tap release, goes on to the base class.
     */
    override fun onTouchEvent(hitTestResult: HitTestResult?, motionEvent: MotionEvent): Boolean {
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Gesture state is reset only when the down lands on this node, so presses on
                // other nodes leave it alone.
                if (hitTestResult?.node == this) {
                    isDragging = false
                    lastDistance = 0f
                    initialDownX = motionEvent.x
                    lastTouchEventX = motionEvent.x

                    // A plain ACTION_DOWN normally carries one pointer, so the pinch baseline is
                    // usually set later by ACTION_POINTER_DOWN.
                    if (motionEvent.pointerCount >= 2 && arObject.allowPinch()) {
                        lastDistance = try { getDistance(motionEvent) } catch (_: Exception) { 0f }
                    }
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // A release that ends a drag returns true, so the base class does not also treat
                // it as a tap.
                val wasDragging = isDragging
                isDragging = false
                lastDistance = 0f
                lastTouchEventX = null
                if (wasDragging) {
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (motionEvent.pointerCount >= 2 && arObject.allowPinch()) {
                    isDragging = false
                    try {
                        val currentDistance = getDistance(motionEvent)

                        // Scale is the ratio to the previous distance; going from 200 px to 300 px
                        // gives 1.5, so a local scale of (1,1,1) becomes (1.5,1.5,1.5) before
                        // clamping to 0.1–10.
                        if (lastDistance > 0f) {
                            val scale = currentDistance / lastDistance

                            // A node without a local scale is treated as unit scale.
                            val currentLocalScale = localScale ?: Vector3.one()
                            var newX = currentLocalScale.x * scale
                            var newY = currentLocalScale.y * scale
                            var newZ = currentLocalScale.z * scale

                            newX = newX.coerceIn(minScaleFactor, maxScaleFactor)
                            newY = newY.coerceIn(minScaleFactor, maxScaleFactor)
                            newZ = newZ.coerceIn(minScaleFactor, maxScaleFactor)

                            val finalScale = Vector3(newX, newY, newZ)
                            localScale = finalScale
                        }
                        // The baseline moves with every event, so scaling compounds step by step
                        // rather than being measured from the first touch.
                        lastDistance = currentDistance
                    } catch (_: IllegalArgumentException) {
                    }
                    // Multi-finger moves are consumed even when getDistance throws, so they never
                    // reach the base class.
                    return true
                } else if (motionEvent.pointerCount == 1 && arObject.allowRotate()) {
                    // The slop check uses total displacement from the down point, while the
                    // rotation below uses the change since the previous move.
                    val dx = motionEvent.x - initialDownX
                    if (!isDragging && abs(dx) > touchSlop) {
                        isDragging = true
                    }

                    if (isDragging) {
                        val currentX = motionEvent.x
                        // On the first rotating move lastX falls back to currentX, giving a zero
                        // delta; after that a move from x=100 to x=110 gives 10 px × 0.4 = 4°.
                        val lastX = lastTouchEventX ?: currentX
                        val deltaX = currentX - lastX

                        val rotationAmountDegrees = deltaX * rotationRateDegrees

                        val rotationDelta = Quaternion.axisAngle(Vector3.up(), rotationAmountDegrees)
                        // The yaw delta is post-multiplied onto the current rotation, so each drag
                        // step adds to whatever orientation the node already has.
                        localRotation = Quaternion.multiply(localRotation, rotationDelta)

                        lastTouchEventX = currentX
                        return true
                    }
                }
            }
            // A second finger cancels any drag and, if pinching is allowed, sets a fresh baseline
            // so the first two-finger move does not jump.
            MotionEvent.ACTION_POINTER_DOWN -> {
                isDragging = false
                if (arObject.allowPinch()) {
                    lastDistance = try { getDistance(motionEvent) } catch (_: Exception) { 0f }
                }
            }
        }
        // Unhandled actions and unconsumed moves fall through to the base class.
        return super.onTouchEvent(hitTestResult, motionEvent)
    }

    /**
     * Euclidean distance between pointer 0 and pointer 1; pointers at (0,0) and (30,40) give 50.
     * Callers catch the exception thrown for fewer than two pointers.
     */
    private fun getDistance(event: MotionEvent): Float {
        if (event.pointerCount < 2) {
            throw IllegalArgumentException("getDistance requires at least 2 pointers")
        }
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)

        return kotlin.math.sqrt((x * x + y * y).toDouble()).toFloat()
    }


    /**
     * Copies the model's transform, transparency, id and hidden flag onto the node; a hidden model
     * leaves the node disabled.
     */
    private fun applyModelParams() {
        localPosition = arObject.position()
        localRotation = arObject.rotation()
        localScale = arObject.scale()
        setAlpha(arObject.transparency())
        name = arObject.id.toString()
        isEnabled = !arObject.hidden()

        // Camera facing is switched on or off only outside editing, so an edited object keeps the
        // orientation it was given.
        if (!arObject.editing) {
            setFacingCamera(arObject.faceMe())
        }
    }

    /**
     * Returns the path of an existing local file when the model's texture string names one,
     * otherwise returns the string unchanged for Glide to fetch.
     */
    open fun textureUrl(): String? {
        val urlString = arObject.textureUrl()
        val localFile = File(urlString)

        return if (localFile.exists()) localFile.path else urlString
    }

    /**
     * Asks Glide to fetch the texture as a file, bypassing the memory cache, and deliver it to
     * this node's Target callbacks.
     */
    open fun loadTexture() {
        // Returns without loading when the isAvailable extension reports the context as
        // unavailable.
        if (!context.isAvailable()) return

        textureUrl()?.let { url ->
            context?.let { ctx ->
                Glide.with(ctx)
                    .asFile()
                    .load(url)
                    .skipMemoryCache(true)
                    .into(this)

                glideLoaded = true
            }
        }
    }

    /**
     * Actions are stopped before the base release, and the Glide clear runs on a background
     * coroutine, so release itself returns without waiting for it.
     */
    override fun release() {
        stopAction()
        super.release()

        val target = this@ArBaseNode
        CoroutineScope(Dispatchers.Default).launch {
            if (glideLoaded) {
                context?.let { ctx ->
                    Glide.with(ctx).clear(target)
                }

                // Reset after the clear, so a second release does not clear again.
                glideLoaded = false
            }
        }

        // The player is stopped, reset and released, then dropped, so a later playAudio builds a
        // new one.
        mediaPlayer?.let {
            it.stop()
            it.reset()
            it.release()
        }

        mediaPlayer = null
    }

    /**
     * Cancels every tracked job and empties the list; a second call finds nothing to cancel.
     */
    fun stopAction() {
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    private fun applyEventParams() {
        // Each model event attaches itself to this node through registeredBy.
        arObject.events().forEach { event -> event.registeredBy(this) }
    }

    /**
     * Builds a relative move of by over time seconds (1.5 gives 1500 ms). The zero placeholder is
     * replaced when the animation starts, so chained moves each start from wherever the node then
     * is.
     */
    fun moveBy(
        by: Vector3,
        time: Float
    ): ObjectAnimator {
        return ObjectAnimator().also {
            it.setObjectValues(Vector3.zero())
            it.propertyName = "localPosition"
            it.setEvaluator(Vector3Evaluator())
            it.target = this
            it.interpolator = LinearInterpolator()
            it.setAutoCancel(true)
            it.duration = (time * 1000).toLong()

            it.addListener(object : Animator.AnimatorListener {
                // With a single object value the animator starts from the property's current
                // value, so this runs from the current position to current + by.
                override fun onAnimationStart(p0: Animator) {
                    val toPosition = Vector3.add(localPosition, by)
                    it.setObjectValues(toPosition)
                }

                // Refreshes the stored target from the end position so the animator holds a value
                // relative to where the node now sits; onAnimationStart recomputes it on any
                // replay.
                override fun onAnimationEnd(p0: Animator) {
                    val toPosition = Vector3.add(localPosition, by)
                    it.setObjectValues(toPosition)
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
        }
    }

    /**
     * Same relative move as moveBy, but animates the position of the node that is passed in rather
     * than this one.
     */
    fun snowMoveBy(
        node: Node,
        by: Vector3,
        time: Float
    ): ObjectAnimator {
        return ObjectAnimator().also {
            it.setObjectValues(Vector3.zero())
            it.propertyName = "localPosition"
            it.setEvaluator(Vector3Evaluator())
            it.target = node
            it.interpolator = LinearInterpolator()
            it.setAutoCancel(true)
            it.duration = (time * 1000).toLong()

            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                    val toPosition = Vector3.add(node.localPosition, by)
                    it.setObjectValues(toPosition)
                }

                override fun onAnimationEnd(p0: Animator) {
                    val toPosition = Vector3.add(node.localPosition, by)
                    it.setObjectValues(toPosition)
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
        }
    }

    /**
     * Rotates between two fixed Euler orientations converted to quaternions and blended by
     * QuaternionEvaluator; the listeners restore the same pair, so every replay starts again at
     * from.
     */
    private fun rotateToAnimation(
        from: Vector3,
        to: Vector3,
        time: Float
    ): ObjectAnimator {
        val orientation1: Quaternion = from.toQuaternion()
        val orientation2: Quaternion = to.toQuaternion()

        return ObjectAnimator().also {
            it.setObjectValues(orientation1, orientation2)
            it.propertyName = "localRotation"

            it.setEvaluator(QuaternionEvaluator())
            it.target = this
            it.interpolator = LinearInterpolator()
            it.setAutoCancel(true)
            it.duration = (time * 1000).toLong()

            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                    it.setObjectValues(orientation1, orientation2)
                }

                override fun onAnimationEnd(p0: Animator) {
                    it.setObjectValues(orientation1, orientation2)
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
        }
    }

    /**
     * Relative rotation by Euler angles by. The keyframes come from getRotateAngles when the
     * animation starts, so the turn is measured from the rotation the node has at that moment.
     */
    private fun rotateBy(
        by: Vector3,
        time: Float
    ): ObjectAnimator {
        return ObjectAnimator().also {
            it.setObjectValues(Quaternion())
            it.propertyName = "localRotation"

            it.setEvaluator(QuaternionEvaluator())
            it.target = this
            it.interpolator = LinearInterpolator()
            it.setAutoCancel(true)
            it.duration = (time * 1000).toLong()

            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                    val all = getRotateAngles(by, time)
                    it.setObjectValues(*all.toTypedArray())
                }

                override fun onAnimationEnd(p0: Animator) {
                    val all = getRotateAngles(by, time)
                    it.setObjectValues(*all.toTypedArray())
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
        }
    }

    // Keyframes from the current rotation towards current + by, sampled every 0.5 time units
    internal fun getRotateAngles(by: Vector3, time: Float): ArrayList<Quaternion> {
        val currentRotation: Quaternion = localRotation
        val startRotation: Vector3 = currentRotation.toEulerAngle()
        val endRotation: Vector3 = Vector3.add(startRotation, by)
        var elapsed = 0f

        val angles = arrayListOf<Quaternion>()
        angles.add(localRotation)

        while (elapsed < time) {
            elapsed += 0.5f
            // The last step stops at time, so t never passes 1 and the turn ends at by.
            val t = minOf(elapsed, time) / time

            val rot = Vector3.lerp(startRotation, endRotation, t)
            // Kotlin's % keeps the sign, so 370 becomes 10 and -370 becomes -10; each component
            // stays strictly between -360 and 360.
            val rotation = Vector3(rot.x % 360.0f, rot.y % 360.0f, rot.z % 360.0f)

            angles.add(rotation.toQuaternion())
        }

        return angles
    }

    /**
     * Scales uniformly from the scale at build time; a start of (1,2,1) with factor 1.5 ends at
     * (1.5,3,1.5). If the node is inactive or out of a scene when the animation starts, it cancels
     * itself.
     */
    @SuppressLint("ObjectAnimatorBinding")
    internal fun scaleAnimation(
        scaleFactor: Float,
        time: Float
    ): ObjectAnimator {
        val startScale = localScale ?: Vector3.one()

        val endScale = startScale.scaled(scaleFactor)

        Log.d(TAG, "[ID ${arObject.id}] scaleAnimation: from $startScale to $endScale with factor $scaleFactor")

        val evaluator = Vector3Evaluator()

        return ObjectAnimator.ofObject(this, "localScale", evaluator, startScale, endScale).apply {
            duration = (time * 1000).toLong()
            interpolator = LinearInterpolator()
            repeatCount = 0
            setAutoCancel(true)

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    if (!isActive || scene == null) {
                        Log.w(TAG, "[ID ${arObject.id}] scaleAnimation start: Node is not active or not in a scene. Cancelling animation.")
                        animation.cancel()
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    Log.d(TAG, "[ID ${arObject.id}] scaleAnimation end. Final localScale: $localScale")
                }

                override fun onAnimationCancel(animation: Animator) {
                    Log.d(TAG, "[ID ${arObject.id}] scaleAnimation cancelled.")
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    /**
     * Fades from start to end over time seconds; frames that arrive before a renderable exists are
     * skipped rather than applied.
     */
    internal fun alphaAnimation(start: Float, end: Float, time: Float): ValueAnimator {
        return ValueAnimator.ofFloat(start, end).apply {
            duration = (time * 1000).toLong()
            addUpdateListener {
                val animatedAlpha = it.animatedValue as Float
                renderable?.let {
                    setAlpha(animatedAlpha)
                }
            }
        }
    }

    /**
     * Walks a width × height rectangle in the x–z plane, turning 90° at each corner while moving
     * along a short curve. cs flips the x direction and the turn sign; clockwise with width 2 and
     * height 3 runs +z 3, -x 2, -z 3, +x 2.
     */
    fun rectMoveAnimation(
        width: Float,
        height: Float,
        moveTime: Float,
        rotTime: Float,
        isClockwise: Boolean
    ): AnimatorSet {
        val cs = if (isClockwise) { 1f } else { -1f }

        val move1 = moveBy(Vector3(0f, 0f, height), moveTime)
        val move2 = moveBy(Vector3(-width * cs, 0f, 0f), moveTime)
        val move3 = moveBy(Vector3(0f, 0f, -height), moveTime)
        val move4 = moveBy(Vector3(width * cs, 0f, 0f), moveTime)

        // Each corner yaws by -90° clockwise or +90° counter-clockwise over rotTime.
        val rotate = rotateBy(Vector3(0f, -90f * cs, 0f), rotTime)

        // Corner curves are built from 1-unit steps of half rotTime each, played in pairs
        // alongside the corner turn.
        val rotMove1 = moveBy(Vector3(0f, 0f, 1f), rotTime / 2)
        val rotMove2 = moveBy(Vector3(-1f * cs, 0f, 0f), rotTime / 2)
        val rotMove3 = moveBy(Vector3(0f, 0f, -1f), rotTime / 2)
        val rotMove4 = moveBy(Vector3(1f * cs, 0f, 0f), rotTime / 2)

        val moveSet1 = AnimatorSet().apply { playSequentially(rotMove1, rotMove2) }
        val moveSet2 = AnimatorSet().apply { playSequentially(rotMove2, rotMove3) }
        val moveSet3 = AnimatorSet().apply { playSequentially(rotMove3, rotMove4) }
        val moveSet4 = AnimatorSet().apply { playSequentially(rotMove4, rotMove1) }

        val rotateAndMove1 = AnimatorSet().apply { playTogether(rotate, moveSet1) }
        val rotateAndMove2 = AnimatorSet().apply { playTogether(rotate, moveSet2) }
        val rotateAndMove3 = AnimatorSet().apply { playTogether(rotate, moveSet3) }
        val rotateAndMove4 = AnimatorSet().apply { playTogether(rotate, moveSet4) }

        return AnimatorSet().apply {
            playSequentially(
                move1,
                rotateAndMove1,
                move2,
                rotateAndMove2,
                move3,
                rotateAndMove3,
                move4,
                rotateAndMove4
            )
        }
    }


    /**
     * Returns the same orbit as orbitMove for the given node, radius, angles and time.
     */
    fun orbitMoveWithUpDown(
        node: Node,
        radius: Float,
        startAngle: Float,
        endAngle: Float,
        animateTime: Float,
        scale: Float = 8f
    ): AnimatorSet {

       return orbitMove(node, radius, startAngle, endAngle, animateTime)
    }

    /**
     * Returns a value in [0, m), where m is |curveScale| capped at 3 for positive input; 5 gives
     * [0,3) and -2 gives [0,2).
     */
    fun getRandomSignedValue(curveScale: Float): Float {
        val maxRange = if (curveScale > 3.0f) 3.0f else curveScale
        val absolutePositiveValue = Math.abs(maxRange)
        return Random.nextFloat() * absolutePositiveValue
    }

    /**
     * Returns between half and all of animateTime; 4 seconds gives a value in [2,4).
     */
    fun getRandomFinishTime(animateTime: Float): Float {
        return (Random.nextFloat() * 0.5f + 0.5f) * animateTime
    }

    /**
     * Circles the node around its starting position in the x–z plane, looping forever, while it
     * yaws along the path. At angle 0 the node sits at start + (radius,0,0); at 90° with radius 2
     * it sits at start + (0,0,2). y is re-read every frame, so other animators can still move the
     * node vertically.
     */
    fun orbitMove(
        node: Node,
        radius: Float,
        startAngle: Float,
        endAngle: Float,
        animateTime: Float
    ): AnimatorSet {

        val animatorSet = AnimatorSet()

        // Copied so the circle's centre stays fixed while localPosition changes during the orbit.
        val initialPosition = Vector3(node.localPosition)

        val moveAnimator = ValueAnimator.ofFloat(startAngle, endAngle)
        moveAnimator.duration = (animateTime * 1000).toLong()
        moveAnimator.interpolator = LinearInterpolator()
        moveAnimator.repeatCount = ValueAnimator.INFINITE
        moveAnimator.repeatMode = ValueAnimator.RESTART
        moveAnimator.addUpdateListener { animation ->
            val angle = animation.animatedValue as Float
            val orbitX = radius * cos(angle.toRadians())
            val orbitZ = radius * sin(angle.toRadians())

            val targetPosition = Vector3(
                initialPosition.x + orbitX,
                node.localPosition.y,
                initialPosition.z + orbitZ
            )
            node.localPosition = targetPosition
        }

        // Captured at build time, so every loop yaws relative to this orientation.
        val currentRotation = node.localRotation
        val rotationAnimator = ValueAnimator.ofFloat(startAngle, endAngle)
        rotationAnimator.duration = (animateTime * 1000).toLong()
        rotationAnimator.interpolator = LinearInterpolator()
        rotationAnimator.repeatCount = ValueAnimator.INFINITE
        rotationAnimator.repeatMode = ValueAnimator.RESTART
        rotationAnimator.addUpdateListener { animation ->
            val angle = animation.animatedValue as Float
            // Going from startAngle 0 to angle 90 gives a -90° turn about the up axis.
            val rotationDelta = Quaternion.axisAngle(Vector3(0f, 1f, 0f), startAngle - angle)
            val targetRotation = Quaternion.multiply(currentRotation, rotationDelta)
            node.localRotation = targetRotation
        }

        animatorSet.playTogether(moveAnimator, rotationAnimator)
        return animatorSet
    }

    /**
     * Point at angle degrees on a circle of radius in the x–z plane, with y fixed at 0.
     */
    private fun getCurvePosition(radius: Float, angle: Float): Vector3 {
        val x = radius * cos(angle.toRadians())
        val z = radius * sin(angle.toRadians())

        return Vector3(x, 0f, z)
    }

    /**
     * Offset that takes previous to current.
     */
    private fun diffPosition(current: Vector3, previous: Vector3): Vector3 {
        return Vector3.subtract(current, previous)
    }

    /**
     * Moves the node to cameraFront, optionally turns it toward that point, and optionally waits
     * returnWaitTime seconds and goes back. Camera facing is switched on as soon as the animator
     * is built, not when it plays.
     */
    fun moveToFace(
        cameraFront: Vector3,
        isReturn: Boolean,
        isFaceMe: Boolean,
        time: Float,
        returnWaitTime: Float
    ): AnimatorSet {
        setFacingCamera(true)

        val currentPosition: Vector3 = localPosition
        val currentRotation: Vector3 = localRotation.toEulerAngle()

        // The front and back moves are exact opposites, so a full return brings the node back to
        // where it stood when this was built.
        val frontOffset: Vector3 = Vector3.subtract(cameraFront, currentPosition)
        val backOffset: Vector3 = Vector3.subtract(currentPosition, cameraFront)

        val moveTo: Animator = moveBy(frontOffset, time)
        val moveBack: Animator = moveBy(backOffset, time)

        // Direction from cameraFront to the node. Only the y and w parts of the look rotation are
        // kept, so the turn is about the vertical axis.
        val direction: Vector3 = Vector3.subtract(localPosition, cameraFront)
        val rotation: Quaternion = Quaternion.lookRotation(direction, Vector3.up())
        rotation.x = 0f
        rotation.z = 0f

        val rotV3: Vector3 = rotation.toEulerAngle()
        // The back rotation swaps the same two orientations, undoing the forward turn.
        val rotationTo: Animator = rotateToAnimation(currentRotation, rotV3, time)
        val rotationBack: Animator = rotateToAnimation(rotV3, currentRotation, time)

        val moveToSet = AnimatorSet().apply {
            if (isFaceMe) {
                playTogether(rotationTo, moveTo)
            } else {
                play(moveTo)
            }
        }

        val moveBackSet = AnimatorSet().apply {
            if (isFaceMe) {
                playTogether(rotationBack, moveBack)
            } else {
                play(moveBack)
            }
        }

        val moveSet = AnimatorSet()
        // With return enabled, the order is go, pause, come back; otherwise only the outward move
        // plays.
        if (isReturn) {
            val pause: ValueAnimator = wait(returnWaitTime)
            moveSet.playSequentially(moveToSet, pause, moveBackSet)
        } else {
            moveSet.play(moveToSet)
        }

        return moveSet
    }


    /**
     * An unknown style falls back to SYSTEM. API 26–28 uses one-shot pulses of 50, 100 or 200 ms;
     * API 29 and above uses the predefined click, heavy click and tick effects, with a 50 ms pulse
     * for anything else.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun getVibrationEffect(impactFeedbackStyle: Int): VibrationEffect {
        val type = VibrateTypeEnum.fromInt(impactFeedbackStyle) ?: VibrateTypeEnum.SYSTEM

        when (Build.VERSION.SDK_INT) {
            in Build.VERSION_CODES.O .. Build.VERSION_CODES.P -> {
                return when (type) {
                    VibrateTypeEnum.LIGHT -> {
                        VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                    }
                    VibrateTypeEnum.HEAVY -> {
                        VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
                    }
                    VibrateTypeEnum.RIGID -> {
                        VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                    }
                    else -> {
                        VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                    }
                }
            }
            in Build.VERSION_CODES.Q .. 100 -> {
                return when (type) {
                    VibrateTypeEnum.LIGHT -> {
                        VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                    }
                    VibrateTypeEnum.HEAVY -> {
                        VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
                    }
                    VibrateTypeEnum.RIGID -> {
                        VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
                    }
                    else -> {
                        VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                    }
                }
            }
            else -> {
                // SDK levels above 100 get the plain 50 ms pulse.
                return VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
            }
        }
    }

    /**
     * Plays the clip that downloadAudio cached for url, reusing one player per node. Any failure
     * in setDataSource, prepare or start, such as a missing file, is only logged.
     */
    internal fun playAudio(url: String) {
        val ctx = context ?: return

        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }

        // Must match the path downloadAudio writes: cacheDir/audio_cache/<url hash>.mp3.
        val file = File(File(ctx.cacheDir, "audio_cache"), "${url.hashCode()}.mp3")

        try {
            mediaPlayer?.apply {
                // reset returns a reused player to the idle state, which setDataSource requires.
                reset()
                isLooping = false
                setDataSource(file.absolutePath)
                // prepare is synchronous and reads the local file on the calling thread before
                // playback starts.
                prepare()
                start()
            }
        }
        catch (e : Exception) {
            Log.e(TAG, "[ID ${arObject.id}] Play audio failed. ${e.message}")
        }
    }

    internal fun vibrate(impactFeedbackStyle: Int) {
        // From API 31 the default vibrator comes from VibratorManager; older levels use the
        // vibrator service directly.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                (context?.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            vibratorManager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // API 26 and above play the effect chosen by getVibrationEffect; older devices get a fixed
        // 100 ms buzz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val vibrationEffect = getVibrationEffect(impactFeedbackStyle)
            vibrator?.vibrate(vibrationEffect)
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(100)
        }
    }

    // Animator that does nothing but take delayTime seconds
    fun wait(delayTime: Float): ValueAnimator {
        // A delay of 1.5 gives a 1500 ms animator; with no listeners attached it only fills time
        // inside an AnimatorSet.
        return ValueAnimator.ofInt(0, 1).apply {
            duration = (delayTime * 1000).toLong()
        }
    }

    /**
     * Lifecycle hooks Glide calls on the target are left empty.
     */
    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    /**
     * These Glide callbacks only write log lines.
     */
    override fun onLoadStarted(placeholder: Drawable?) {
        Log.d(TAG, "${arObject.name} : Glide task started!")
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        Log.d(TAG, "Glide task failed!")
    }

    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        Log.d(TAG, "Glide task onResourceReady!")
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        Log.d(TAG, "Glide task cleared!")
    }

    /**
     * Reports a fixed 1×1 size so Glide can start the request at once instead of waiting for a
     * layout.
     */
    override fun getSize(cb: SizeReadyCallback) {
        cb.onSizeReady(1, 1)
    }

    override fun removeCallback(cb: SizeReadyCallback) {}

    /**
     * Holds the request Glide attaches to this target, which Glide reads back through getRequest
     * when clearing.
     */
    private var targetRequest: Request? = null
    override fun setRequest(request: Request?) { targetRequest = request }

    override fun getRequest(): Request? = targetRequest

    /**
     * Appends to the event's existing group tree, creating it on first use. Models whose create
     * returns null are skipped. Audio actions start their download now, so the file is likely
     * cached by the time playAudio runs.
     */
    fun readActions(event: ArEventEnum, actions: List<ArActionModel>) {
        val group = events.getOrPut(event) { ActionGroup.rootGroup() }

        actions.forEach {
            val action = it.create(this)
            if (null != action) {
                group.group(it.group()).add(action)
            }

            // The audio download happens even when create returns null for that model.
            when (ArActionEnum.fromInt(it.action.id)) {
                ArActionEnum.PLAY_AUDIO -> { it.url()?.let { url -> downloadAudio(url) } }
                else -> {}
            }
        }
    }

    /**
     * Suspends until every group has run once, or keeps looping forever when repeatForever is set.
     * An event with no groups returns at once without calling onCompletion.
     */
    suspend fun runActions(
        eventId: ArEventEnum,
        repeatForever: Boolean = false,
        onCompletion: (() -> Unit)? = null
    ) {
        val rootGroup = events[eventId] ?: return
        // The run is tracked until it ends, so stopAction and release cancel it.
        currentCoroutineContext()[Job]?.let { job -> jobs.add(job); job.invokeOnCompletion { jobs.remove(job) } }

        while (true) {
            // Groups run strictly one after another in ascending id order, each waiting for its
            // own job to finish before the next starts.
            rootGroup.groups
                .sortedBy { it.id }
                .forEach { group ->
                    try {
                        group.run()
                        group.job?.join()
                    } catch (e: Exception) {
                        // A cancelled run ends here rather than going on to its later groups.
                        if (e is CancellationException) throw e
                        println("Error running group with ID ${group.id}: ${e.message}")
                    }
                }

            // Called after each full pass, so a repeating run reports every cycle.
            onCompletion?.invoke()

            if (!repeatForever) break
        }
    }

    /**
     * Downloads url into the audio cache on an IO coroutine and returns immediately; an existing
     * file is never downloaded again, and a failed download is logged and its partial file deleted,
     * so a later read downloads it again.
     */
    private fun downloadAudio(url: String) {
        val ctx = context ?: return

        val cacheDir = File(ctx.cacheDir, "audio_cache").apply {
            if (!exists()) mkdirs()
        }

        val file = File(cacheDir, "${url.hashCode()}.mp3")
        if (!file.exists()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val inputStream = URL(url).openStream()
                    val outputStream = file.outputStream()
                    inputStream.copyTo(outputStream)
                    inputStream.close()
                    outputStream.close()
                }
                catch (e : Exception) {
                    Log.e(TAG, "Download audio failed. ${e.message}")
                    // A partial file would pass for a cached one, so it is removed.
                    file.delete()
                }
            }
        }
    }

    /**
     * When the model forbids pinching, the renderable's collision shape is cleared.
     */
    protected fun disableBoundingBox(renderer: Renderable) {
        if (!arObject.allowPinch()) {
            renderer.collisionShape = null
        }
    }
}
