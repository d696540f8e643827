/*
 * Turns a glTF file into a displayed model and then drives its playback, occlusion, transparency
 * and scattered copies. If the texture URL contains "http", the file is downloaded through the
 * base class's Glide target; otherwise it is read from the local path. render builds the
 * renderable, and setRenderable then loads the animators into a shared list. A PlayStatus value
 * and playAnimation, posted on mainHandler, move that list between play, pause, resume and stop.
 * cloneByNature adds up to twenty child nodes around this one; they reuse the renderable and the
 * same animator list.
 */
package tw.com.renritia.sdk.player.nodes

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.Context
import android.net.Uri
import android.util.Log
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.animation.ModelAnimator
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.EngineInstance
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.RenderableInstance
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGMaterialFactory

class ArModelNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {
    private val TAG = ArModelNode::class.java.simpleName
    /**
     * Holds the animators every playback call acts on; clones are given this same list object, so
     * one control drives them all.
     */
    private var animations = CopyOnWriteArrayList<ObjectAnimator>()
    /**
     * Latest requested state; playAnimation reads it only when its posted task runs, so the last
     * request before that run wins.
     */
    private var status = PlayStatus.STOP
    private var speed = 1f
    /**
     * Each animator's own length, kept the first time a speed is set on it.
     */
    private val ownDurations = WeakHashMap<ObjectAnimator, Long>()
    /**
     * Initial alpha written into the first material's baseColorFactor in setRenderable.
     */
    private var transparency = arObject.transparency()
    /**
     * Children made by cloneByNature, released together with this node.
     */
    private val clones = arrayListOf<ArModelNode>() // A list to collect the child nodes
    /**
     * Set once makeOcclusion resolves; render assigns it to every submesh of the loaded model.
     */
    internal var occlusionMaterial:Material? = null

    init {
        if(arObject.textureAutoLoading) {
            if(arObject.occluded()){
                val occlusionFuture = LiGMaterialFactory.makeOcclusion(context)
                occlusionFuture?.thenAccept { material ->
                    occlusionMaterial = material
                    // In the occluded case, loading waits for the occlusion material future, and
                    // nothing loads if makeOcclusion returns null.
                    if (textureUrl()!!.contains("http")) loadTexture()
                    else render(File(textureUrl()!!))
                }
            }else    // Load texture
                if (textureUrl()!!.contains("http")) loadTexture()
                else render(File(textureUrl()!!)) // 處理本地 texture
        }
    }

    /**
     * Prefers the Android-specific texture URL and falls back to the generic one.
     */
    override fun textureUrl() = arObject.androidTextureUrl() ?: arObject.textureUrl()

    /**
     * Glide calls this when the download finishes, so a remote model is rendered from the cached
     * file.
     */
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        Log.d(ArModelNode::class.simpleName, "Glide task onResourceReady!")
        render(resource)
    }


    /**
     * Reports a fixed 1x1 size so Glide starts the request without measuring a view; a File result
     * does not depend on size.
     */
    override fun getSize(cb: SizeReadyCallback) {
        cb.onSizeReady(1, 1)
    }

    @SuppressLint("CheckResult")
    private fun render(resource: File) {
        Log.d(ArModelNode::class.simpleName, "resource : ${Uri.fromFile(resource)}")
        ModelRenderable.builder()
            .setSource(context, Uri.fromFile(resource))
            .setIsFilamentGltf(true)
            .setAsyncLoadEnabled(false)
            .build().run {
                // The model arrives asynchronously, and all node work is moved onto mainHandler
                // before touching the scene.
                thenAcceptAsync { model ->
                    mainHandler.post {
                        try {
                            // 1. 设置材质
                            CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
                                // Runs as its own coroutine on the main dispatcher and needs both
                                // the occluded flag and a resolved occlusion material.
                                if (model.submeshCount > 0 && arObject.occluded() && occlusionMaterial!=null) {
                                    val subMeshSize = model.submeshCount
                                    for (i in 0 until subMeshSize){
                                        model.setMaterial(i, occlusionMaterial)
                                    }
                                }
                            }
                            // 2. 渲染模型
                            setRenderable(model)
                            // 3. 复制子模型
                            CoroutineScope(Job()).launch {
                                // Runs in a coroutine off the main thread because cloneByNature
                                // blocks while each clone is built on the main thread.
                                cloneByNature()
                            }
                            // 4. 播放方式
                            if (arObject.loopPlay()) setRepeatInfinite()
                            else setRepeatCount(0f)
                            // 5. 播放动画
                            if (arObject.autoPlay()) {
                                startAnimation()
                                // Runs after startAnimation, setting each animator's duration to
                                // its own length over the configured speed.
                                setPlaySpeed(arObject.animationSpeed())
                            }
                            // 6. 材质透明度
                            CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
                                alphaAnimation(
                                    1f,
                                    arObject.arObject.transparency,
                                    0f
                                ).start()
                            }
                        } catch (ise: IllegalStateException) {
                            // Only an IllegalStateException thrown directly in this posted block
                            // is caught here; failures inside the launched coroutines are not.
                            Log.e(TAG, "failed to load ${textureUrl()}. ${ise.message}")
                        }
                    }
                }
            }
    }

    //! Animation
    private fun playAnimation() {
        // PLAY restarts from the beginning, while RESUME continues a paused animator.
        animations.forEach {
            when (status) {
                PlayStatus.PLAY -> it.start()
                PlayStatus.STOP -> it.cancel()
                PlayStatus.RESUME -> it.resume()
                PlayStatus.PAUSE -> it.pause()
            }
        }
    }


    fun startAnimation() {
        status = PlayStatus.PLAY
        mainHandler.post { playAnimation() }
    }

    private fun pauseAnimation() {
        status = PlayStatus.PAUSE
        mainHandler.post { playAnimation() }
    }

    private fun resumeAnimation() {
        status = PlayStatus.RESUME
        mainHandler.post { playAnimation() }
    }

    fun stopAnimation() {
        status = PlayStatus.STOP
        mainHandler.post { playAnimation() }
    }

    /**
     * Toggles between states: STOP starts, PLAY or RESUME pause, and PAUSE resumes.
     */
    fun playPause() {
        when (status) {
            PlayStatus.PLAY -> pauseAnimation()
            PlayStatus.STOP -> startAnimation()
            PlayStatus.PAUSE -> resumeAnimation()
            PlayStatus.RESUME -> pauseAnimation()
        }
    }


    fun setPlaySpeed(speedRatio: Float) {
        animations.forEach {
            speed = speedRatio
            // Relative to the animator's own length: ratio 2 turns 1000 ms into 500, however often
            // it is set.
            it.duration = (ownDurations.getOrPut(it) { it.duration } / speed).toLong()
        }
    }

    /**
     * Replaces every animator with one that plays a frame window, after stopping and clearing the
     * old ones.
     */
    fun setFrame(startFrame: Float, endFrame: Float, fps: Float = 24f) {
        val model = renderableInstance ?: return
        stopAnimation()
        animations.clear()
        val numAnimations: Int = model.filamentAsset!!.animator.animationCount
        repeat(numAnimations) { animationIndex ->
            val fpsRatio = fps / 24f
            // Frames are scaled by fps/24; with startFrame 48, endFrame 96 and fps 48, the ratio
            // is 2, giving frames 24 to 48.
            val start = (startFrame / fpsRatio).toInt()
            var end = (endFrame / fpsRatio).toInt()
            // An end of zero means play to the animation's last frame.
            end = if (end == 0) model.getAnimation(animationIndex).frameCount else end
            val animate = ModelAnimator.ofAnimationFrame(model, animationIndex, intArrayOf(start, end))
            animations.add(animate)
            // Duration counts those 24-based frames at 24 a second: (48 - 24 + 1) / 24 * 1000 gives
            // 1041 ms for the example above.
            animate.duration = (((end - start + 1) / 24f) * 1000).toLong()
        }
    }

    fun setRepeatCount(count: Float) {
        animations.forEach {
            it.repeatCount = count.toInt()
        }
    }

    fun setRepeatInfinite() {
        animations.forEach {
            it.repeatCount = ObjectAnimator.INFINITE
        }
    }

    /**
     * Load Animations
     */
    private fun loadAnimations() {
        // A positive fps selects the explicit frame window; otherwise the renderable's default
        // animator is added when it is non-null.
        if(arObject.fps()  > 0f)
            setFrame(
                startFrame = arObject.startFrame(),
                endFrame = arObject.endFrame(),
                fps = arObject.fps()
            )
        else
            renderableInstance?.apply {
                animate(arObject.loopPlay())?.let { animations.add(it) }
            }
    }

    override fun release() {
        // Drops pending playback tasks before releasing children and this node.
        mainHandler.removeCallbacksAndMessages(null)
        if(clones.isNotEmpty()) clones.forEach { it.release() }
        super.release()
    }

    override fun setRenderable(renderable: Renderable?): RenderableInstance? {

        // All setup below is skipped when the base class returns no instance.
        return super.setRenderable(renderable)?.apply {
            //載入動畫
            loadAnimations()

            //模型無事件註冊則取消點擊功能 disable bounding box
            val events = arObject.arObject.events
                ?.filter {(it.id ?: 5)<5}
            // Events with an id of 5 or more are dropped, and so are events with a null id (null
            // maps to 5); if none remain, the bounding box is disabled.
            if (events==null || events.isEmpty()){
                disableBoundingBox(this.renderable)
            }
            if(arObject.occluded()){
                //遮罩功能
                setOcclusion()
            }

            //Set alpha of the first material
            if (renderableInstance.materialsCount > 0) {
                // Only the first material instance is tinted: RGB stays 1 and alpha comes from
                // transparency.
                renderableInstance.filamentAsset?.materialInstances?.first()
                    ?.setParameter("baseColorFactor", 1f, 1f, 1f, transparency)
            }
        }
    }

    /**
     * Applies a Filament material, compiled from a raw resource, to primitive 0 of every
     * renderable entity in the asset.
     */
    private fun setOcclusion() {
        // Get the engine, material and Resources instances
        val context = context ?: return
        val filamentAsset = renderableInstance.filamentAsset
        val engine = EngineInstance.getEngine().filamentEngine ?: return
        val rm = engine.renderableManager
        val entities = filamentAsset?.entities ?: return
        entities.forEach { entity ->
            if (rm.getInstance(entity) == 0) return@forEach
            try {
                // Compile the material at runtime and apply it to the model
                context.resources.openRawResource(R.raw.sceneform_occlusion_material).apply {
                    // The whole resource is read with one read call sized by available(), and a
                    // new Material is built for each entity.
                    val materialBytes = ByteArray(available())
                    read(materialBytes)
                    close()
                    val materialBuffer = ByteBuffer.wrap(materialBytes)
                    val occlusionMaterial = com.google.android.filament.Material.Builder()
                        .payload(materialBuffer, materialBuffer.remaining())
                        .build(engine)
                    rm.setMaterialInstanceAt(
                        rm.getInstance(entity), 0, occlusionMaterial.createInstance()
                    )
                }


            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Clone Node
     * 依複製數量、範圍與半徑，將複製的模型分佈於節點周圍
     */
    internal fun cloneByNature() {
        // Nothing can be cloned until this node has a renderable.
        renderable ?: return
        val number = arObject.multiplyNumber()//數量
        val range = arObject.multiplyRange()//位移範圍
        val radius = arObject.multiplyRadius()//位移半徑
        val isZeroY = arObject.multiplyIsZeroY()//Y 軸歸零
        // A range below 1 or a non-positive count produces no clones; a range of exactly 1 gives
        // no random spread.
        if (number <= 0 || range < 1f) return
        val fixNumber = if (number > 20) 20 else number//最大生成數
        // The angle step is 2π times this constant times i, so successive clones wind around the
        // centre.
        val turnsPerClone = (sqrt(5.0) - 1).toFloat()
        // Height k runs evenly from -1+1/n to 1-1/n; with n = 4 and i = 1, k is -0.75 and the ring
        // radius r is sqrt(1 - 0.5625), about 0.66.
        for (i in 1..fixNumber) {
            //高度
            val k = (2f * i - 1f) / fixNumber - 1f
            //半徑
            val r = sqrt(1f - k.pow(2f))
            //縱角
            val theta = 2f * Math.PI.toFloat() * turnsPerClone * i
            //計算x,y,z
            val x = r * cos(theta)
            val y = r * sin(theta)
            // This value becomes the vertical (Y) coordinate of newPosition, while y becomes Z;
            // each axis is scaled by radius times a random factor between 1 and range.
            val z = if (isZeroY) 0f else (k * radius) * (1f + Random.nextFloat() * (range - 1f))
            val newPosition = Vector3(
                (x * radius) * (1f + Random.nextFloat() * (range - 1f)),
                z,
                (y * radius) * (1f + Random.nextFloat() * (range - 1f)),
            )
            //Clone model object
            val newArObject = arObject.clone()
            // Turning auto-loading off keeps the copy from downloading or reading a file; it takes
            // this node's renderable instead.
            newArObject.textureAutoLoading = false
            // Cleared so the copy carries no multiply settings of its own.
            newArObject.arObject.model?.fields?.multiplyIsZeroY = null
            newArObject.arObject.model?.fields?.multiplyNumber = null
            newArObject.arObject.model?.fields?.multiplyRadius = null
            newArObject.arObject.model?.fields?.multiplyRange = null
            newArObject.arObject.model?.androidTexture?.url = null
            newArObject.arObject.name = "${newArObject.name}_copy_$i"
            // Blocks the calling background thread until the main thread has built the clone, so
            // clones are created one at a time.
            runBlocking {
                val node = async(Dispatchers.Main){
                    cloneNode(newArObject, newPosition)
                }.await()
                if(node!=null) clones.add(node)
            }
        }
    }

    @SuppressLint("CheckResult")
    internal fun cloneNode(newArObject: ArObjectModel, position: Vector3): ArModelNode? {
        val context = context ?: return null
        //Clone model object and attach to this node.
        val clone = ArModelNode(context, newArObject)
        clone.localPosition = position
        clone.localRotation = Quaternion()
        // setRenderable runs loadAnimations into the clone's own list, whose animators then join
        // this node's list with its speed, repeat count and state, and the clone takes that list;
        // the stop that loading posted is dropped, as it would otherwise run on this node's
        // animators.
        clone.setRenderable(renderable)
        clone.mainHandler.removeCallbacksAndMessages(null)
        animations.addAll(clone.animations)
        setPlaySpeed(speed)
        clone.animations.forEach {
            it.repeatCount = animations.first().repeatCount
            if (status != PlayStatus.STOP) it.start()
            if (status == PlayStatus.PAUSE) it.pause()
        }
        clone.animations = this.animations
        clone.setParent(this)
        return clone
    }

    /**
     * Alpha is also written to the first material's baseColorFactor, with the RGB fixed to 1.
     */
    override fun setAlpha(alpha: Float) {
        super.setAlpha(alpha)
        //Set alpha of the first material
        if (renderableInstance != null && renderableInstance.materialsCount > 0) {
            renderableInstance.filamentAsset?.materialInstances?.first()
                ?.setParameter("baseColorFactor", 1f, 1f, 1f, alpha)
        }
    }

    /**
     * RESUME is separate from PLAY so that playAnimation can call resume() instead of restarting a
     * paused animator.
     */
    enum class PlayStatus {
        PLAY,
        PAUSE,
        RESUME,
        STOP,
    }
}
