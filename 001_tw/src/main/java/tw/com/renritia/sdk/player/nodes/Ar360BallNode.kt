/*
 * Shows a looping 360-degree video on a sphere of radius 10 centred at the origin. Construction
 * starts async preparation of a MediaPlayer drawing into an ExternalTexture's surface. Once it is
 * prepared, playback begins and a chroma-key material is built around that texture. The sphere
 * made from that material becomes the node's renderable. release frees the player before the base
 * cleanup.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ShapeFactory
import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.model.ArObjectModel

class Ar360BallNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {
    private var externalTexture = ExternalTexture()
    /**
     * Nullable so release can drop it, after which the safe calls skip it.
     */
    private var ballMediaPlayer : MediaPlayer? = MediaPlayer()
    private val radius = 10.0f
    private val center = Vector3(0.0f, 0.0f, 0.0f)


    init {
        ballMediaPlayer?.let {
            val url = arObject.textureUrl()
            it.setDataSource(context, Uri.parse(url))
            it.isLooping = true
            it.setSurface(externalTexture.surface)
            it.prepareAsync()
            it.setOnPreparedListener {
                // The material and sphere are built only after preparation, so the node has no
                // renderable until the video is ready.
                it.start()
                loadMaterial()
            }
        }
    }

    private fun loadMaterial() {
        Material.builder().setSource(context, R.raw.sceneform_chroma_key_material).build()
            .thenAccept {
                // Binds the video frames to the material's videoTexture parameter before the
                // sphere is made from it.
                it.setExternalTexture("videoTexture", externalTexture)
                generateModel(it)
            }
            .exceptionally {
                it.printStackTrace()
                null
            }
    }

    private fun generateModel(material: Material) {
        ShapeFactory.makeSphere(radius, center, material).let {
            this.renderable = it
        }
    }

    override fun release() {
        ballMediaPlayer?.release()
        ballMediaPlayer = null
        super.release()
    }
}
