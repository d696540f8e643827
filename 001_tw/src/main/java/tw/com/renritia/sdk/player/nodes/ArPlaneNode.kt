/*
 * Shows an image from the object's texture URL as a flat AR quad. loadTexture fetches the bitmap
 * with Glide, downsizes it and derives a size whose longer side is 1. It then builds one of three
 * things: an occlusion-only plane when the object is occluded, a view-rendered ImageView when the
 * URL contains ".gif", or a textured plane otherwise. loadMode records which path was taken, so
 * onUpdate knows where to apply transparency each frame. release clears the Glide request and
 * recycles the downsized copy.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.SizeF
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.FixedHeightViewSizer
import com.google.ar.sceneform.rendering.FixedWidthViewSizer
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.RenderableInstance
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.ViewRenderable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGMaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

internal class ArPlaneNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject){

    /**
     * Kept so release can clear this exact Glide request.
     */
    private var textureTarget: CustomTarget<Bitmap>? = null
    /**
     * Downscaled copy of the loaded bitmap, produced by preScaleLargeImage. It is the texture
     * source and is recycled in release.
     */
    private var contentImage: Bitmap? = null

    /**
     * Used only on the GIF path, where Glide loads into it and a ViewRenderable displays it.
     */
    private val imageView = ImageView(context)
    private var loadMode: LoadMode =
        LoadMode.PHOTO_MODE

    private enum class LoadMode {
        PHOTO_MODE,
        GIF_MODE
    }

    init {
        loadTexture()
    }

    override fun loadTexture() {
        context?.let {
            textureUrl()?.let { url ->
                textureTarget = Glide.with(it)
                    .asBitmap()
                    .load(url)
                    .into(object: CustomTarget<Bitmap>(){
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            preScaleLargeImage(resource)
                            contentImage?.let { image ->
                                val width = image.width.toFloat()
                                val height = image.height.toFloat()

                                // Normalizes so the longer side is 1: an 800x400 image gives
                                // SizeF(1, 0.5), and a 300x600 image gives SizeF(0.5, 1).
                                val size = if (width > height) {
                                    SizeF(1f, height / width)
                                } else {
                                    SizeF(width / height, 1f)
                                }

                                // A plain substring test, so ".gif" anywhere in the URL selects
                                // the GIF path.
                                if (url.contains(".gif")) {
                                    generateGifModel(size, arObject.occluded())
                                    loadMode =
                                        LoadMode.GIF_MODE
                                } else {
                                    generateModel(size, arObject.scale(), arObject.occluded())
                                    loadMode =
                                        LoadMode.PHOTO_MODE
                                }

                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            //ignore
                        }
                    })
            }
        }
    }

    override fun onUpdate(frameTime: FrameTime) {
        super.onUpdate(frameTime)
        val alphaValue = arObject.transparency()
        // Runs every frame. Before any renderable exists, the safe calls do nothing, and the
        // material must define the "enableAlpha" and "alphaFactor" parameters.
        if (loadMode == LoadMode.PHOTO_MODE) {
            renderable?.material?.setBoolean("enableAlpha", true)
            renderable?.material?.setFloat("alphaFactor", alphaValue)
        } else {
            // GIF content is a view, so transparency goes on the view rather than on a material.
            imageView.alpha = alphaValue
        }
    }

    override fun release() {
        // The Glide clear is launched asynchronously, so release returns without waiting for it.
        CoroutineScope(Dispatchers.Default).launch {
            context?.let {
                Glide.with(it).clear(textureTarget)
            }
        }
        contentImage?.recycle()
        contentImage = null
        super.release()
    }

    private fun preScaleLargeImage(resource: Bitmap) {
        // picScale is the short side divided by the long side, and both sides are multiplied by
        // it. For example, 2000x1000 gives a scale of 0.5 and a 1000x500 copy, while a square
        // image keeps its size. A side is kept at 1 px at least, so a 100x5 strip gives 5x1.
        val picScale: Float = if(resource.width > resource.height) {
            resource.height.toFloat() / resource.width

        } else {
            resource.width.toFloat() / resource.height
        }
        val picWidth: Int = (resource.width * picScale).toInt().coerceAtLeast(1)
        val picHeight: Int = (resource.height * picScale).toInt().coerceAtLeast(1)

        contentImage = Bitmap.createScaledBitmap(resource, picWidth, picHeight, true)
    }

    override fun setRenderable(renderable: Renderable?): RenderableInstance? {
        val instance = super.setRenderable(renderable) ?: return null
        // (id ?: 5) <= 4 keeps events with an id of at most 4, and a null id counts as 5 and is
        // dropped. If no event remains, or events is null, disableBoundingBox is applied to the
        // new renderable.
        val events = arObject.arObject.events?.filter { it.id ?: 5 <= 4 }
        if(events.isNullOrEmpty()){
            disableBoundingBox(instance.renderable)
        }
        return instance
    }

    /**
     * Occluded objects get an occlusion material plane with render priority 3, which is set after
     * setRenderable. Only the textured branch goes on to apply the object's scale.
     */
    private fun generateModel(size: SizeF, zoom: Vector3, isOcclusion: Boolean) {
        if(isOcclusion){
            context?.let {
                LiGMaterialFactory.makeOcclusion(it).thenAccept { material ->
                    Log.e("Occlusion", "name: ${arObject.name} set Occlusion")
                    LiGShapeFactory.makePlane(size.width, size.height, material).let { renderable ->
                        setRenderable(renderable)
                        this.renderable?.renderPriority = 3
                    }
                }
            }
        }else{
            // Linear magnification and trilinear mipmapped minification.
            val sampler =
                Texture.Sampler.builder()
                    .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
                    .setMinFilter(Texture.Sampler.MinFilter.LINEAR_MIPMAP_LINEAR)
                    .build()
            // contentImage is non-null here, because this method is only reached inside
            // contentImage?.let.
            Texture.builder()
                .setSource(contentImage)
                .setUsage(Texture.Usage.COLOR)
                .setSampler(sampler)
                .build()
                .thenAccept { texture ->
                    makePlane(texture, size, zoom)
                }
        }
    }

    private fun makePlane(texture: Texture, size: SizeF, zoom: Vector3) {
        context?.let {
            LiGMaterialFactory.makeTransparentWithTexture(it, texture, arObject.doubleSided()).thenAccept { material ->
                LiGShapeFactory.makePlane(size.width, size.height, material).let { renderable ->
                    setRenderable(renderable)
                    // Resizes the unit-bounded plane by the object's scale; the occlusion and GIF
                    // paths never set localScale.
                    this.localScale = zoom
                }
            }
        }
    }

    private fun generateGifModel(size: SizeF, isOcclusion: Boolean){
        context?.let {
            if(isOcclusion){
                LiGMaterialFactory.makeOcclusion(it).thenAccept { material ->
                    Log.e("Occlusion", "name: ${arObject.name} set Occlusion")
                    LiGShapeFactory.makePlane(size.width, size.height, material).let { renderable ->
                        setRenderable(renderable)
                        this.renderable?.renderPriority = 3
                    }
                }
            } else {
                // Loads the URL a second time, directly into imageView, caching to disk. This load
                // is separate from the bitmap loaded in loadTexture.
                Glide.with(it).load(textureUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).into(
                    imageView
                )

                // Mirrors the SizeF rule: wider images are fixed at width 1, while taller or
                // square images are fixed at height 1.
                val sizer = if (size.width > size.height) {
                    FixedWidthViewSizer( 1f)
                } else {
                    FixedHeightViewSizer( 1f)
                }

                // The view renderable is built asynchronously and becomes this node's renderable
                // on completion, which also runs the event check in setRenderable.
                ViewRenderable.builder()
                    .setView(it, imageView)
                    .setSizer(sizer)
                    .setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER)
                    .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                    .build()
                    .thenAccept { viewRenderable ->
                        setRenderable(viewRenderable)
                    }
            }
        }
    }

}
