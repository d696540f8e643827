/*
 * Renders a snowfall effect as an AR node. When the node is built, a base plane is created and a
 * bitmap is loaded through Glide. Once the snowflake texture and material are ready, a
 * single-thread scheduler fires at a fixed rate. Each tick posts a message to a main-looper
 * Handler, which spawns a random batch of camera-facing flake nodes across the plane. Each flake
 * animates downward and then detaches and releases itself. isNodeActive gates spawning until the
 * flake model exists, and release() clears it again.
 */
package tw.com.renritia.sdk.player.nodes

import android.animation.Animator
import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.SizeF
import android.view.MotionEvent

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.Texture

import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import tw.com.renritia.sdk.player.extension.isAvailable
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGMaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

@SuppressLint("CheckResult")
class ArSnowNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {

    /**
     * Set true only in makePlane once snowFlakeModel is assigned, so the runnable never spawns
     * flakes with an uninitialised lateinit model.
     */
    private var isNodeActive = false
    /**
     * Width and height of the spawn area, taken from the object's scale; setLocalScale overwrites
     * them later instead of scaling the node.
     */
    private var snowFlakeXRange: Float = arObject.scale().x
    private var snowFlakeYRange: Float = arObject.scale().y
    /**
     * Distance a flake falls: lifespan divided by velocity. For example, lifespan 4 and velocity 2
     * give 2.0.
     */
    private var dropDownRange: Float = arObject.particleLifeSpan() / arObject.particleVelocity()

    private lateinit var snowFlakeModel: Renderable
    private var textureTarget: CustomTarget<Bitmap>? = null
    private var contentImage: Bitmap? = null
    /**
     * Lazily created on first use by the runnable, bound to the main looper.
     */
    private val snowFlakeHandler by lazy { SnowFlakeHandler(this) }
    /**
     * Created only when context.isAvailable() passes in init, so it stays null otherwise and the
     * safe calls skip scheduling and shutdown.
     */
    private var executor: ScheduledExecutorService? = null

    private var particleBirthRate = arObject.particleBirthRate()
    private var particleBirthRateVariation = arObject.particleBirthRateVariation()

    /**
     * Runs on the executor thread and only posts a message, so flake creation happens on the main
     * thread through snowFlakeHandler.
     */
    private val runnable = object : Runnable {
        override fun run() {
            if (!isNodeActive)
                return
            val msg = snowFlakeHandler.obtainMessage(LOAD_SNOW_FLAKE)
            snowFlakeHandler.sendMessage(msg)
        }
    }

    init {
        if (context.isAvailable()) {
            // Caps the base rate at 100 and the variation at 50. This keeps each batch to at most
            // 125 flakes and keeps the schedule period positive.
            particleBirthRate = if(particleBirthRate > 100.0f) 100.0f else particleBirthRate
            particleBirthRateVariation = if(particleBirthRateVariation > 50.0f) 50.0f else particleBirthRateVariation
            executor = Executors.newScheduledThreadPool(1)
            // The base plane uses an occlusion material when the object is occluded and plain
            // white otherwise. Both are sized from the constructor-time ranges.
            if(arObject.occluded()) {
                LiGMaterialFactory.makeOcclusion(context)
                    .thenAccept { material ->
                        val rect =
                            LiGShapeFactory.makePlane(
                                snowFlakeXRange,
                                snowFlakeYRange,
                                material
                            )
                        renderable = rect
                    }
            } else {
                MaterialFactory.makeOpaqueWithColor(
                    context,
                    Color(
                        1.0f,
                        1.0f,
                        1.0f
                    )
                )
                    .thenAccept { material ->
                        val rect =
                            LiGShapeFactory.makePlane(
                                snowFlakeXRange,
                                snowFlakeYRange,
                                material
                            )
                        renderable = rect
                    }
            }
            // The texture load drives the rest of setup: onResourceReady leads to generateModel,
            // then makePlane, then scheduling.
            textureTarget = Glide
                .with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .load(textureUrl())
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // The flake texture is built from this copy, shrunk to one tenth per side
                        // (1000x500 becomes 100x50). release() recycles it.
                        contentImage = compress(resource, 0.1f)
                        val w = resource.width.toFloat()
                        val h = resource.height.toFloat()
                        // The longer side is normalised to 1. For example, 1000x500 gives
                        // SizeF(1.0, 0.5), and 500x1000 gives SizeF(0.5, 1.0).
                        val aspectRatio = if (w > h)
                            SizeF(
                                1.0f,
                                h / w
                            ) else SizeF(
                            w / h,
                            1.0f
                        )
                        generateModel(aspectRatio)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Scales both axes by the same factor with filtering, producing a new bitmap and leaving the
     * input untouched.
     */
    private fun compress(bitmap: Bitmap, scale: Float):Bitmap{
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Wraps contentImage in a linear, mipmapped texture and passes it to makePlane asynchronously.
     */
    private fun generateModel(aspectRatio: SizeF) {
        Texture.Sampler
            .builder()
            .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
            .setMinFilter(Texture.Sampler.MinFilter.LINEAR_MIPMAP_LINEAR)
            .build().also { sampler ->
                Texture.builder()
                    .setSource(contentImage)
                    .setUsage(Texture.Usage.COLOR)
                    .setSampler(sampler)
                    .build().thenAccept { texture ->
                        makePlane(texture, aspectRatio)
                    }
            }
    }

    private fun makePlane(texture: Texture, aspectRatio: SizeF) {
        // Stops here if the node has no context.
        context ?: return
        LiGMaterialFactory.makeTransparentWithTexture(context!!, texture, false)
            .thenAccept { material ->
                snowFlakeModel =
                    LiGShapeFactory.makePlane(
                        aspectRatio.width,
                        aspectRatio.height,
                        material
                    )
                // Sets the flakes' draw order against other renderables, and the zero-size box
                // below leaves them with no hit area.
                snowFlakeModel.renderPriority = 7
                snowFlakeModel.collisionShape = Box(Vector3.zero(), Vector3.zero())
                isNodeActive = true
                // Higher birth rates schedule new batches more often
                val generateRate =
                    (25 * (100.0f - (particleBirthRate * 0.8)) + 100).toLong()
                // Worked example: rate 100 gives 25*(100-80)+100 = 600 ms between batches, and
                // rate 0 gives 2600 ms. The first batch comes after one second.
                executor?.scheduleAtFixedRate(
                    runnable,
                    1000L,
                    generateRate,
                    TimeUnit.MILLISECONDS
                )
            }
    }

    /**
     * Called on the main thread from handleMessage for each scheduler tick.
     */
    private fun generateSnowFlake() {
        if (!context.isAvailable()) return

        // The batch size is drawn from rate plus or minus half the variation. For example, rate 20
        // and variation 10 give a draw from 15..25, and the loop below runs that count plus one
        // times.
        val snowFlakeStartCount = (particleBirthRate - (particleBirthRateVariation / 2)).toInt()
        val snowFlakeEndCount = (particleBirthRate + (particleBirthRateVariation / 2)).toInt()
        val snowFlakeCount = (snowFlakeStartCount..snowFlakeEndCount).random()
        // Works in hundredths to get integer ranges. For example, width 2.0 gives 100, so x is
        // drawn from -1.00..1.00 in steps of 0.01.
        val snowFlakeXRange = (snowFlakeXRange * 100).toInt() / 2
        val snowFlakeYRange = (snowFlakeYRange * 100).toInt() / 2
        for (i in 0..snowFlakeCount) {
            val xPos = (-snowFlakeXRange..snowFlakeXRange).random().toFloat() / 100
            val yPos = (-snowFlakeYRange..snowFlakeYRange).random().toFloat() / 100
            ParticleNode().apply {
                // The second random offset goes into local y. The fall in setDropdownAnimation
                // runs along local z.
                localPosition = Vector3(xPos, yPos, 0.0f)
                renderable = snowFlakeModel
                // Gives each flake a random scale between 0.1 and 0.2.
                val scale = (5..10).random().toFloat() / 50
                localScale = Vector3.one().scaled(scale)
                parent = this@ArSnowNode
                setAlpha(this@ArSnowNode.getAlpha())
                setDropdownAnimation(this)
            }
        }
    }

    /**
     * Picks a random fall duration between range/(max velocity) and range/(half the min velocity).
     * It then animates the flake by dropDownRange and removes it at the end.
     */
    private fun setDropdownAnimation(particleNode: ParticleNode) {
        val dropDownTimeStart =
            dropDownRange / (arObject.particleVelocity() + (arObject.particleVelocityVariation() / 2))
        val minVelocity = (arObject.particleVelocity() - (arObject.particleVelocityVariation() / 2))
        // If the minimum velocity is 0 or below, 0.25 is used instead, which keeps the divisor
        // positive.
        val dropDownTimeEnd =
            dropDownRange / ((if (minVelocity <= 0f) 0.25f else minVelocity) / 2)
        // Example: range 2, velocity 2, variation 1 give start 2/2.5 = 0.8 and end 2/0.75 ≈ 2.666.
        // The result is drawn from 800..2666 and divided by 1000.
        val dropDownTime =
            (((dropDownTimeStart * 1000).toInt()..(dropDownTimeEnd * 1000).toInt()).random())
                .toFloat() / 1000
        val dropAnimation = snowMoveBy(
            particleNode,
            Vector3(0.0f, 0.0f, dropDownRange),
            dropDownTime
        )
        val animatorSet = AnimatorSet().apply {
            play(dropAnimation)
        }
        animatorSet.addStartAndEndAction()

        // When the fall ends, the flake is detached and released so that finished flakes do not
        // pile up under this node.
        dropAnimation.addStartAndEndAction(endAction = {
            particleNode.parent = null
            particleNode.release()
        })
        animatorSet.start()
    }

    /**
     * Keeps the node itself at unit scale and reads the requested scale as the spawn area instead.
     * A null scale gives 1.0 for both.
     */
    override fun setLocalScale(localScale: Vector3?) {
        super.setLocalScale(Vector3.one())
        this.snowFlakeXRange = localScale?.x ?: 1.0f
        this.snowFlakeYRange = localScale?.y ?: 1.0f
    }

    override fun release() {
        isNodeActive = false
        // Stops future ticks. A message that is already queued still reaches generateSnowFlake but
        // finds isNodeActive false only in the runnable, not there.
        executor?.shutdownNow()
        for (i in 0 until children.size) {
            (children[0] as LiGBaseNode).release()
        }
        // Recycles the downscaled bitmap only if it exists and has not already been recycled.
        if (contentImage?.isRecycled == false)
            contentImage?.recycle()
        super.release()
    }

    /**
     * Dispatches Handler messages; only LOAD_SNOW_FLAKE does anything.
     */
    fun handleMessage(msg: Message) {
        when (msg.what) {
            LOAD_SNOW_FLAKE -> {
                generateSnowFlake()
            }
        }
    }

    class SnowFlakeHandler(node: ArSnowNode) : Handler(Looper.getMainLooper()) {
        /**
         * Holds the node weakly so the queued messages do not keep a released node reachable. They
         * are dropped once the node is gone.
         */
        private val mNode: WeakReference<ArSnowNode> = WeakReference(node)

        override fun handleMessage(msg: Message) {
            val node = mNode.get()
            node?.handleMessage(msg)
        }
    }

    /**
     * A single snowflake: not selectable, consumes no touches, and turns toward the camera every
     * frame.
     */
    inner class ParticleNode : LiGBaseNode(this@ArSnowNode.context) {

        override fun onUpdate(frameTime: FrameTime) {
            facingCamera()
        }

        override fun isSelectable(): Boolean = false

        override fun onTouchEvent(hitTestResult: HitTestResult?, motionEvent: MotionEvent): Boolean {
            return false
        }

        private fun facingCamera() {
            val scene = scene ?: return
            val camera = scene.camera ?: return
            val cameraPosition = camera.worldPosition
            val direction = Vector3.subtract(worldPosition, cameraPosition)
            val lookRotation = Quaternion.lookRotation(direction, Vector3.up())
            // Zeroing the x and z components keeps only rotation about the vertical axis, so
            // flakes turn toward the camera without tilting.
            lookRotation.x = 0f
            lookRotation.z = 0f
            worldRotation = lookRotation
        }
    }

    /**
     * Attaches optional start and end callbacks. When the animation ends, it runs the end
     * callback, cancels the animator and drops all of its listeners.
     */
    fun Animator.addStartAndEndAction(
        startAction: (() -> Unit)? = null,
        endAction: (() -> Unit)? = null
    ) {
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
                startAction?.invoke()
            }

            override fun onAnimationEnd(p0: Animator) {
                endAction?.invoke()
                this@addStartAndEndAction.let {
                    it.cancel()
                    it.removeAllListeners()
                }
            }

            override fun onAnimationCancel(p0: Animator) {}

            override fun onAnimationRepeat(p0: Animator) {}
        })
    }

    companion object {
        /**
         * Message id that handleMessage matches on.
         */
        private const val LOAD_SNOW_FLAKE = 16
    }
}
