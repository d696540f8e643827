/*
 * Builds a sphere of the object's radius around the node origin, in one of three looks chosen in
 * init. Occluded objects get an occlusion material and a lower render priority. Other objects
 * first get a half-transparent white sphere. If a texture path or URL is given, Glide loads a
 * bitmap, which passes through generateTexture, generateMaterial and generateModel to become a
 * textured sphere. Every step completes asynchronously, so the node has no renderable until a
 * callback runs.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture

import java.io.File

import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGMaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

class ArBallNode(
    context: Context,
    arObject: ArObjectModel
) : ArBaseNode(context, arObject) {

    private val radius: Float = arObject.radius()
    private val center = Vector3(0f, 0f, 0f)

    /**
     * ARGB hex for parseColor: alpha 0x80 (128 of 255) over white, so the plain sphere is about
     * half transparent.
     */
    private var color: String = "#80FFFFFF"

    /**
     * Holds the latest non-occlusion sphere, whether plain or textured.
     */
    private var sphereModel: ModelRenderable? = null

    init {
        val mColor = Color(android.graphics.Color.parseColor(color))
        val isOcclusion = arObject.occluded()
        if (isOcclusion) {
            LiGMaterialFactory.makeOcclusion(context).thenAccept { material ->
                val model = LiGShapeFactory.makeSphere(radius, center, material)
                setRenderable(model)
                // Sceneform draws lower priorities first and defaults to 4, so 3 puts the occluder
                // ahead of default-priority content.
                renderable?.let {
                    it.renderPriority = 3    //Set Render Priority.
                }
            }
        } else {
            MaterialFactory
                .makeTransparentWithColor(context, mColor) .thenAccept {
                    sphereModel = ShapeFactory.makeSphere(radius, center, it)
                    setRenderable(sphereModel)
                }
        }
        // 設置貼圖（OCC不做貼圖）
        val textureUrl = arObject.textureUrl()
        // Occluded spheres never load a texture. A textureUrl naming an existing local file is
        // loaded as that File; any other string goes to Glide unchanged.
        if (textureUrl != null && !isOcclusion) {
            val file = File(textureUrl)
            Glide.with(context)
                .asBitmap()
                .load(if(file.exists()) file  else textureUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The bitmap is used only to build the texture, so onLoadCleared has no
                        // reference to drop.
                        generateTexture(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // Do nothing.
                    }
                })
        }
    }

    private fun generateTexture(resource: Bitmap) {
        // Linear magnification with trilinear minification, so the texture is mip-mapped when the
        // sphere is small on screen.
        val textureSampler = Texture.Sampler.builder()
            .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
            .setMinFilter(Texture.Sampler.MinFilter.LINEAR_MIPMAP_LINEAR)
            .build()
        Texture
            .builder()
            .setSource(resource)
            .setUsage(Texture.Usage.COLOR)
            .setSampler(textureSampler)
            .build()
            .thenAccept { generateMaterial(it) }
    }

    private fun generateMaterial(texture: Texture) {
        // With a null context the textured sphere is never built.
        context?.let {
            LiGMaterialFactory.makeTransparentWithTexture(it, texture, false).thenAccept {
                generateModel(it)
            }
        }
    }

    private fun generateModel(material: Material) {
        sphereModel = LiGShapeFactory.makeSphere(radius, center, material)
        setRenderable(sphereModel)
    }
}
