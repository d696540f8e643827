/*
 * Wraps a video file or URL as a flat, optionally chroma-keyed AR plane whose aspect ratio matches
 * the video. On construction it reads the video's pixel size and then either downloads the file
 * (loadTexture, which reports back through onResourceReady) or renders a local path directly.
 * render feeds the file to a MediaPlayer drawing into an ExternalTexture and builds a material,
 * and generateModel then creates the plane and sets the shader parameters. The isPause flag
 * decides whether onActivate resumes playback, and the chroma-key colour bounds computed in init
 * are read later by generateModel.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.util.Size
import android.util.SizeF

import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.RenderableInstance

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory
import tw.com.renritia.sdk.player.util.ColorUtils

class ArVideoNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {

    /**
     * Chroma-key hue in degrees, where green is 120. It stays null when the object defines no hue,
     * and then no keying is applied.
     */
    private var hueAngle: Float? = null
    private var hueRange = 10f
    private var saturation = 0.5f
    private var maxColor = Color(1f, 1f, 1f)
    private var minColor = Color(1f, 1f, 1f)
    /**
     * Passed to the material as keyAlpha whenever chroma keying is on.
     */
    private var threshold = 0.675f
    /**
     * The shared surface target: the MediaPlayer draws into it, and the material reads it as
     * videoTexture.
     */
    private val texture = ExternalTexture()
    private var isHaveChromaKey = false

    private var transparency = 0.0f
    /**
     * When true, onActivate does not start playback. It begins as the inverse of autoPlay and is
     * then changed only by videoStart and videoPause.
     */
    private var isPause = false
    /**
     * Set once prepareAsync has finished; until then the player is not started, paused, rewound
     * or stopped.
     */
    private var isPrepared = false
    private var videoSize : Size? = null

    init {
        transparency = arObject.transparency()
        textureUrl()?.let {
            // 取得尺寸
            CoroutineScope(Dispatchers.Main).launch {
                // Read off the main thread; a source the retriever cannot read leaves no size.
                videoSize = withContext(Dispatchers.IO) {
                    try { getVideoSize(it) } catch (e: Exception) { e.printStackTrace(); null }
                }
                if (textureUrl()!!.contains("http")) {
                    loadTexture()
                } else {
                    render(File(textureUrl()!!))
                }
            }
            mediaPlayer = MediaPlayer()
            mediaPlayer?.isLooping = arObject.loopPlay()
            isPause = !arObject.autoPlay()
            // Reading the hue here computes maxColor and minColor before generateModel can need
            // them.
            hueAngle = arObject.hueAngle()
            hueAngle?.let {
                hueRange = arObject.hueRange()
                saturation = arObject.saturation()
                setChromaKey()
            }
        }
    }

    override fun onDistanceCalculated(distance: Float) {
        super.onDistanceCalculated(distance)
        // Volume falls by 0.1 for every unit of distance, so a distance of 3 gives 0.7 and a
        // distance of 0 gives full volume.
        val volume = 1f - 0.1f * distance
        setVolume(volume)
    }

    override fun onResourceReady(
        resource: File,
        transition: Transition<in File>?
    ) {
        render(resource)
    }

    private fun render(resource: File) {
        val c = context ?: return

        val videoUri = Uri.fromFile(resource)
        try {
            mediaPlayer?.let { player ->
                Log.e(ArVideoNode::class.simpleName, "videoUri : $videoUri")
                player.setDataSource(c, videoUri)
                // setOnPreparedListener runs once prepareAsync finishes, and only then may the
                // player start or seek. While paused (autoPlay off and no videoStart since),
                // seekTo(0) moves to the start of the video while staying paused.
                player.setOnPreparedListener {
                    isPrepared = true
                    if (!isPause) {
                        play()
                    } else {
                        player.seekTo(0)
                    }
                    player.setSurface(texture.surface)
                }
                player.prepareAsync()
            }
            // The double-sided object flag chooses between two chroma-key material resources. Both
            // are later given the same parameters.
            val materialSource = if (arObject.doubleSided()) R.raw.sceneform_chroma_key_material
            else R.raw.sceneform_chroma_key_single_sided_material
            Material.builder()
                .setSource(c, materialSource)
                .build().thenAccept {
                    generateModel(it, videoSize)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getSize(cb: SizeReadyCallback) {
        // Nothing is reported until getVideoSize has returned a size, so callers asking earlier
        // get no callback.
        videoSize?.let {
            cb.onSizeReady(it.width, it.height)
        }
    }

    override fun onActivate() {
        super.onActivate()
        if (!isPause) play()
    }

    override fun onDeactivate() {
        super.onDeactivate()
        pause()
    }



    /**
     * transparency is stored so that generateModel can apply it again once a renderable exists.
     * Every submesh of every node in the hierarchy gets alpha enabled and the same alphaFactor.
     */
    override fun setAlpha(alpha: Float) {
        transparency = alpha
        super.setAlpha(alpha)
        callOnHierarchy {
            it.renderable ?: return@callOnHierarchy
            with(it.renderable!!) {
                for (index in 0 until submeshCount) {
                    getMaterial(index).apply {
                        setBoolean("enableAlpha", true)
                        setFloat("alphaFactor", alpha)
                        setMaterial(index, this)
                    }
                }
            }
        }
    }

    /**
     * Scales the longer side to 1. For example, 1920x1080 gives a 1 x 0.5625 plane and 1080x1920
     * gives 0.5625 x 1. With no size nothing is built.
     */
    private fun generateModel(material: Material?, videoSize: Size?) = videoSize?.run {
        val sizeF = if (this.width > this.height)
            SizeF(1f, this.height.toFloat() / this.width)
        else
            SizeF(this.width.toFloat() / this.height, 1f)
        LiGShapeFactory.makePlane(sizeF.width, sizeF.height, material).apply set@ {
            this@ArVideoNode.setRenderable(this)
            this@ArVideoNode.renderable?.material?.setExternalTexture("videoTexture", texture)
            if (this@ArVideoNode.isHaveChromaKey) {
                this@ArVideoNode.renderable?.material?.setBoolean("disableChromaKey", false)
                this@ArVideoNode.renderable?.material?.setFloat("keyAlpha", threshold)
                this@ArVideoNode.renderable?.material?.setFloat4("maxColor", maxColor)
                this@ArVideoNode.renderable?.material?.setFloat4("minColor", minColor)
                this@ArVideoNode.renderable?.material?.setFloat(
                    "hueColor",
                    hueAngle ?: 120f
                ) // hue色調,綠色為120
            } else {
                this@ArVideoNode.renderable?.material?.setBoolean("disableChromaKey", true)
            }
            // setRenderable replaced the materials, so the stored transparency has to be set on
            // them again.
            this@ArVideoNode.setAlpha(this@ArVideoNode.transparency)
        }
    }

    override fun setRenderable(renderable: Renderable?): RenderableInstance? {
        return super.setRenderable(renderable)?.apply {
            // Events with a null id count as id 5. The bounding box is turned off when there are
            // no events or none has an id of 4 or lower.
            if (arObject.arObject.events?.filter { (it.id?:5) <= 4 }?.isEmpty() != false) {
                disableBoundingBox(this.renderable)
            }

        }
    }

    fun setVolume(value: Float) {
       mediaPlayer?.setVolume(value, value)
    }

    fun videoPlayPause() {
        mediaPlayer ?: return
        // Toggles playback. videoPause and videoStart also update isPause, so the choice holds
        // across deactivate and activate.
        if (mediaPlayer!!.isPlaying == true)
            videoPause()
        else if (mediaPlayer!!.isPlaying == false)
            videoStart()
    }

    fun videoStart() {
        isPause = false
        play()
    }

    fun videoPause() {
        isPause = true
        pause()
    }

    fun videoStop() {
        // Pausing first and then seeking to 0 means the next start plays from the beginning.
        videoPause()
        if (isPrepared) mediaPlayer?.seekTo(0)
    }

    fun getPlayer(): MediaPlayer? {
        return mediaPlayer
    }

    /**
     * Resets the existing player to a new source, prepares it synchronously and forces looping
     * whatever the object's loopPlay setting is.
     */
    fun setVideoSource(videoUri: String) {
        mediaPlayer?.apply {
            this.reset()
            this.setDataSource(videoUri)
            this.prepare()        //準備資源
            this.isLooping = true //循環播放
        }
    }

    private fun play() {
        mediaPlayer ?: return
        if (!isPrepared) return

        // When the player has reached the end of a non-looping clip, it is rewound so that start
        // plays the clip again.
        if (mediaPlayer!!.currentPosition >= mediaPlayer!!.duration) {
            mediaPlayer!!.seekTo(0)
        }

        mediaPlayer?.setSurface(texture.surface)
        mediaPlayer?.start()
    }

    private fun pause() {
        mediaPlayer ?: return
        if (!isPrepared) return

        mediaPlayer?.setSurface(texture.surface)
        mediaPlayer?.pause()
    }

    private fun setChromaKey() {
        hueAngle ?: return
        isHaveChromaKey = true
        getColorRange(hueAngle!!)
    }

    /**
     * Collects RGB samples over a small HSV box around the hue and keeps their per-channel max and
     * min as the key colour bounds. For hue 120, range 10 and saturation 0.5: hue runs 115..125
     * (divided by 60 to give about 1.92..2.08), saturation runs 50..100 percent and value runs
     * 80..100 percent.
     */
    private fun getColorRange(hue: Float) {
        val cubeData = ArrayList<Color>()
        // hue range
        val hRange = hueRange / 2
        // saturation range
        val sRange = (1f - saturation) * 100
        // value range
        val vRange = 20

        val hueMinRange: Int = (hue - hRange).toInt()
        val hueMaxRange: Int = (hue + hRange).toInt()
        val sMinRange: Int = (saturation * 100).toInt()
        val sMaxRange: Int = (saturation * 100 + sRange).toInt()

        for (h in hueMinRange..hueMaxRange) {
            val hN = h / 60f
            for (s in sMinRange..sMaxRange) {
                val sN = s / 100f
                for (v in 0..vRange) {
                    // The value steps only through the top vRange percent, so for a vRange of 20
                    // it runs from 0.80 to 1.00.
                    val vN = ( (100f-vRange) + v )/ 100f
                    val rgb = ColorUtils.hsvToRGB(hN, sN, vN)
                    cubeData.add(Color(rgb[0], rgb[1], rgb[2]))
                }
            }
        }

        maxColor = ColorUtils.getMax(cubeData)
        minColor = ColorUtils.getMin(cubeData)
        Log.e("ColorFilter", "${arObject.name} max: ${maxColor.r}, ${maxColor.g}, ${maxColor.b}")
        Log.e("ColorFilter", "${arObject.name} min: ${minColor.r}, ${minColor.g}, ${minColor.b}")
    }

    private fun getFilename(url: String?): String? {
        if (url.isNullOrEmpty()) return null

        val startIndex = url.lastIndexOf('/')
        return url.substring(startIndex + 1)
    }

    /**
     * The player is set to null after release, so later play, pause or volume calls return without
     * doing anything.
     */
    private fun deInitMediaPlayer() {
        if (isPrepared) mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun release() {
        // Clearing the renderable comes before freeing the player, which stops the video texture
        // from being used with nothing feeding it.
        setRenderable(null)
        deInitMediaPlayer()
        super.release()
    }

    /**
     * Width and height come from the container metadata as strings. If either is missing the
     * result is null, and no plane is generated.
     */
    private fun getVideoSize(uri : String): Size? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(uri)
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: return null

            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: return null
            val videoHeight = height.toInt()
            val videoWidth = width.toInt()
            return Size(videoWidth, videoHeight)
        } finally {
            retriever.release()
        }
    }
}
