/*
 * Plays an HLS stream onto an AR plane node, showing a preview-image plane whenever no video is
 * playing. The constructor builds an ExoPlayer that decodes into the surface of an ExternalTexture
 * and adds the preview node as a child. Player callbacks drive the rest: reaching READY loads a
 * chroma-key material, builds a plane matching the video's aspect ratio and binds the texture to
 * it. Network errors and stream end schedule a re-prepare after a delay. Activation toggles
 * playWhenReady, and release frees the player.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Size
import android.util.SizeF

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource

import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.RenderableInstance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.model.ArModelEnum
import tw.com.renritia.sdk.player.model.ArObject
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.model.arObject.ArModel
import tw.com.renritia.sdk.player.model.arObject.Location
import tw.com.renritia.sdk.player.model.arObject.Zoom
import tw.com.renritia.sdk.player.model.arObject.arModel.ModelFields
import tw.com.renritia.sdk.player.model.arObject.arModel.Texture
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

@OptIn(UnstableApi::class)
class ArStreamingVideoNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {
    companion object {
        private const val TAG = "ArStreamingVideoNode"
        /**
         * Delay before re-preparing after an HTTP data source error.
         */
        private const val RETRY_INTERVAL: Long = 3000 // msec
        /**
         * Delay before re-preparing after the stream reaches STATE_ENDED.
         */
        private const val REVIVE_INTERVAL: Long = 60000 // msec
    }


    /**
     * Created once per node and never replaced, so every rebuilt material and every player from
     * resetPlayer share the same texture.
     */
    private val texture: ExternalTexture = ExternalTexture()
    var player: Player? = null
    private val mediaUrlHls = arObject.streamingSourceUrl()
    /**
     * Stays null until the player reports a video size; until then loadAndApplyMaterial does
     * nothing.
     */
    private var videoSize: Size? = null
    // PreviewImage
    private var previewImageNode: ArPlaneWithSizeNode? = null

    override fun setRenderable(renderable: Renderable?): RenderableInstance? {
        return super.setRenderable(renderable)?.also {
            // Events whose id is 4 or lower count as click events, and a null id is treated as 5
            // and excluded; ids [2, null, 7] leave only 2.
            val clickEvents = arObject.arObject.events?.filter { arEvent -> (arEvent.id ?: 5) <= 4 }

            if (clickEvents.isNullOrEmpty()) disableBoundingBox(it.renderable)
        }
    }

    init {
        initPlayer()
    }

    private fun initPlayer() {
        val dataSourceFactory = DefaultHttpDataSource.Factory().apply {
            setUserAgent("LiGPlayerSDK - ExoPlayer")
            setConnectTimeoutMs(8000)
            setReadTimeoutMs(8000)
            setAllowCrossProtocolRedirects(true)
        }
        val mediaItem = MediaItem.fromUri(Uri.parse(mediaUrlHls))
        val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        // If context is null, player stays null and none of the playback callbacks below are ever
        // registered.
        player = context?.let { ctx ->
            ExoPlayer
                .Builder(ctx)
                .build()
                .also { exoPlayer ->
                    exoPlayer.setMediaSource(hlsMediaSource)
                    exoPlayer.setVideoSurface(texture.surface)
                    exoPlayer.addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            // Errors raised while the player is still playing are ignored, so no
                            // retry is scheduled for them.
                            if (exoPlayer.isPlaying) return
                            // Only HTTP data source failures are retried; any other error leaves
                            // the player stopped.
                            if (
                                error.cause is HttpDataSource.HttpDataSourceException ||
                                error.cause is HttpDataSource.InvalidResponseCodeException
                            ) {
                                // Waits off the main thread, then sets the media source again and
                                // re-prepares on the main dispatcher.
                                CoroutineScope(Dispatchers.IO).launch {
                                    delay(RETRY_INTERVAL)
                                    CoroutineScope(Dispatchers.Main).launch {
                                        exoPlayer.setMediaSource(hlsMediaSource)
                                        exoPlayer.prepare()
                                    }
                                }
                            }
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            super.onPlaybackStateChanged(playbackState)
                            when (playbackState) {
                                Player.STATE_IDLE -> {
                                    // Shows the preview image while the player has nothing to
                                    // render.
                                    previewImageNode?.isEnabled = true
                                }

                                // Hides the preview, builds the video plane from the current
                                // videoSize and starts playback if the node is active.
                                Player.STATE_READY -> {
                                    previewImageNode?.isEnabled = false
                                    loadAndApplyMaterial()
                                    player?.playWhenReady = isActive
                                }

                                // Shows the preview again and re-prepares after REVIVE_INTERVAL,
                                // so an ended stream is tried again about a minute later.
                                Player.STATE_ENDED -> {
                                    previewImageNode?.isEnabled = true
                                    CoroutineScope(Dispatchers.IO).launch {
                                        delay(REVIVE_INTERVAL)
                                        CoroutineScope(Dispatchers.Main).launch {
                                            exoPlayer.setMediaSource(hlsMediaSource)
                                            exoPlayer.prepare()
                                        }
                                    }
                                }

                                else -> {
                                }
                            }
                        }

                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            super.onVideoSizeChanged(videoSize)
                            // The size may arrive before or after READY. Storing it here lets the
                            // READY branch use it, and the check below rebuilds the plane if the
                            // size changes while ready.
                            this@ArStreamingVideoNode.videoSize =
                                Size(videoSize.width, videoSize.height)
                            if (player?.playbackState == Player.STATE_READY) loadAndApplyMaterial()
                        }
                    })
                    // Starts loading the stream asynchronously; the listener above handles every
                    // later step.
                    exoPlayer.prepare()
                }
        }

        // A plane textured with arObject.previewUrl(), with sizeScaleLock set, whose visibility
        // the playback states above switch on and off.
        val previewImageObject = ArObjectModel(
            ArObject(
                0,
                "previewImage",
                Location(0F, 0F, 0F, 0F, 0F, 0.01F),
                Zoom(1F, 1F, 1F),
                ArModel(
                    ArModelEnum.PLANE.type,
                    fields = ModelFields().apply { isSizeScaleLock = true },
                    texture = Texture(url = arObject.previewUrl())
                )
            )
        )
        context?.let { ctx ->
            // A reset's preview replaces the one built for the dropped player.
            previewImageNode?.release()
            ArPlaneWithSizeNode(ctx, previewImageObject).let { node ->
                previewImageNode = node
                addChild(node)
            }
        }
    }

    /**
     * Releases and drops the current player, then rebuilds it through initPlayer onto the same
     * texture.
     */
    fun resetPlayer() {
        player?.release()
        player = null
        initPlayer()
    }

    override fun onActivate() {
        super.onActivate()
        // Resumes playback when the node becomes active; the player only starts once it is
        // prepared.
        player?.playWhenReady = true
    }

    override fun onDeactivate() {
        super.onDeactivate()
        player?.playWhenReady = false
    }

    /**
     * The player is released before super.release runs.
     */
    override fun release() {
        player?.release()
        super.release()
    }

    /**
     * Does nothing until videoSize is known. The material resource depends on
     * arObject.doubleSided(), and the plane is generated when the asynchronous build completes.
     */
    private fun loadAndApplyMaterial() {
        videoSize?.let { size ->
            val materialSource =
                if (arObject.doubleSided()) R.raw.sceneform_chroma_key_material
                else R.raw.sceneform_chroma_key_single_sided_material

            Material.builder()
                .setSource(context, materialSource)
                .build()
                .thenAccept { material ->
                    generateModel(material, size)
                }
                .exceptionally { throwable ->
                    Log.e(TAG, "Error loading material: ", throwable)
                    null
                }
        }
    }

    // 手動縮放，保持比例
    private fun generateModel(material: Material, size: Size?) {
        if (size == null) return
        // The longer side becomes 1 and the other keeps the ratio: 1920x1080 gives 1 x 0.5625,
        // 720x1280 gives 0.5625 x 1, and a square takes the else branch, giving 1 x 1.
        val planeRatio =
            if (size.width > size.height) SizeF(1F, size.height.toFloat() / size.width.toFloat())
            else SizeF(size.width.toFloat() / size.height.toFloat(), 1F)
        setRenderable(LiGShapeFactory.makePlane(planeRatio.width, planeRatio.height, material))

        renderable?.let {
            // Binds the video texture to the material's "videoTexture" parameter and turns chroma
            // keying off, so the frames are drawn unmodified.
            it.material?.setExternalTexture("videoTexture", texture)
            it.material?.setBoolean("disableChromaKey", true)
        }
    }
}
