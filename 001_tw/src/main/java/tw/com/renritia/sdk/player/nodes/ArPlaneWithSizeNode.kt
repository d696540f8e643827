/*
 * Shows an AR object as a flat plane textured with an image that Glide loads when the node is
 * built. When the bitmap arrives it is shrunk into contentImage, the plane's proportions and scale
 * are worked out from the bitmap or the object's own size, and the URL decides between a photo
 * path and a GIF path. The photo path builds a texture, then a transparent material, then a plane.
 * The GIF path wraps the shared ImageView in a ViewRenderable. Occluded objects take neither path
 * and get an occlusion-material plane with render priority 3, and release clears the Glide target
 * and recycles the bitmap.
 */
package tw.com.renritia.sdk.player.nodes

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.FixedHeightViewSizer
import com.google.ar.sceneform.rendering.FixedWidthViewSizer
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.rendering.ViewSizer

import java.io.File

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGMaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

@SuppressLint("CheckResult")
class ArPlaneWithSizeNode(context: Context, arObject: ArObjectModel): ArBaseNode(context, arObject) {
    
    /**
     * Kept so release can cancel or clear this same Glide request.
     */
    private var textureTarget: CustomTarget<Bitmap>? = null
    /**
     * ARGB_8888 copy made by preScaleLargeImage; the texture builder and getViewGroup read it, and
     * it must be set before either runs.
     */
    private var contentImage: Bitmap? = null
    private val imageView: ImageView = ImageView(context)
    private var loadMode: LoadMode = LoadMode.PHOTO_MODE

    private enum class LoadMode {
        PHOTO_MODE,
        GIF_MODE
    }

    /**
     * Loading starts here, so the renderable shows up asynchronously some time after construction.
     */
    init {
        loadTexture()
    }

    override fun loadTexture() {
        // Returns without a renderable if there is no context or no texture URL.
        val context = context ?: return
        val textureUrl = textureUrl()
        textureUrl ?: return
        textureTarget = Glide.with(context)
            .asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
            .load(textureUrl).into(object : CustomTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    preScaleLargeImage(resource)

                    var width = 0f
                    var height = 0f
                    var settingScale = 0f

                    // Example with aspectRatio true: an 800x400 bitmap gives width 1 and height
                    // 0.5, and object sizes 2 and 3 give settingScale 2. Otherwise object sizes
                    // 3x2 are used directly with settingScale 1.
                    contentImage?.run {
                        if (arObject.aspectRatio()) {
                            val max = max(this.width, this.height).toFloat()
                            width = this.width / max
                            height = this.height / max
                            settingScale = min(arObject.width(), arObject.height())
                        } else {
                            width = arObject.width()
                            height = arObject.height()
                            settingScale = 1f
                        }

                        // Normalises so the long side is 1: (1, 0.5) stays (1, 0.5) with scale 1*2
                        // = 2, while (3, 2) becomes (1, 0.667) with scale 3*1 = 3.
                        val max = max(width, height)
                        val size = SizeF(width / max, height / max)

                        val scale = max * settingScale

                        // The mode is picked by a plain substring match on the URL, not by the
                        // decoded content.
                        val mode = if (textureUrl.contains(".gif")) {
                            generateGifModel(scale, size, arObject.scale(), arObject.occluded())
                            LoadMode.GIF_MODE
                        } else {
                            generateModel(scale, size, arObject.scale(), arObject.occluded())
                            LoadMode.PHOTO_MODE
                        }

                        loadMode = mode
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

            })
    }

    override fun release() {
        // The Glide clear is launched on a background coroutine, while the bitmap is recycled at
        // once on the calling thread.
        CoroutineScope(Dispatchers.Default).launch {
            context?.run { Glide.with(this).clear(textureTarget) }
        }
        contentImage?.recycle()
        contentImage = null
        super.release()
    }

    // Scales the bitmap by its short/long side ratio, halved again when the long side exceeds 4096 px
    private fun preScaleLargeImage(resource: Bitmap) {
        // Example: 2000x1000 gives ratio 0.5 and 1000x500; 8000x2000 gives 0.25, halved to 0.125,
        // and 1000x250. A square image keeps ratio 1 and its size.
        val picRatio: Float
        if (resource.width > resource.height) {
            val h = resource.height.toFloat() / resource.width
            picRatio = if (resource.width > 4096) h * 0.5F else h
        } else {
            val w = resource.width.toFloat() / resource.height
            picRatio = if (resource.height > 4096) w * 0.5F else w
        }

        val picWidth = (resource.width * picRatio).toInt()
        val picHeight = (resource.height * picRatio).toInt()

        // Non-ARGB_8888 sources get an extra mutable copy so the stored bitmap always has that
        // config.
        contentImage = if (resource.config != Bitmap.Config.ARGB_8888) {
            Bitmap.createScaledBitmap(resource, picWidth, picHeight, true)
                .copy(Bitmap.Config.ARGB_8888, true)
        } else {
            Bitmap.createScaledBitmap(resource, picWidth, picHeight, true)
        }
    }

    private fun generateModel(scale: Float, size: SizeF, zoom: Vector3, isOcclusion: Boolean){
        val context = context ?: return
        if (isOcclusion) {
            LiGMaterialFactory.makeOcclusion(context).thenAccept {
                Log.e("Occlusion", "name: ${arObject.name} set Occlusion")
                renderable = LiGShapeFactory.makePlane(size.width, size.height, it)
                // Priority 3 sets this occluder's draw order relative to other renderables.
                renderable?.setRenderPriority(3)
                setLocalScale(zoom.scaled(scale))
            }
        } else { // AlphaMode
            // Trilinear filtering; COLOR usage reads the image as sRGB colour.
            val sampler = Texture.Sampler.builder()
                .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
                .setMinFilter(Texture.Sampler.MinFilter.LINEAR_MIPMAP_LINEAR).build()

            Texture.builder().setSource(contentImage)
                .setUsage(Texture.Usage.COLOR).setSampler(sampler).build().thenAccept {
                    makePlane(it, scale, size, zoom)
                }
        }
    }

    private fun makePlane(texture: Texture, scale: Float, size: SizeF, zoom: Vector3) {
        val context = context ?: return

        LiGMaterialFactory.makeTransparentWithTexture(context, texture, arObject.doubleSided())
            .thenAccept {
                renderable = LiGShapeFactory.makePlane(size.width, size.height, it)
                setLocalScale(zoom.scaled(scale))

                // The animation is started on the main dispatcher; 1 is the start alpha, the
                // object's transparency is the end alpha, and 0 is the third argument.
                CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
                    val startAlpha = 1f
                    val endAlpha = arObject.arObject.transparency
                    val second = 0f

                    alphaAnimation(startAlpha, endAlpha, second).start()
                }
            }
    }

    private fun generateGifModel(scale: Float, size: SizeF, zoom: Vector3, isOcclusion: Boolean) {
        val context = context ?: return

        if (isOcclusion) {
            LiGMaterialFactory.makeOcclusion(context).thenAccept {
                Log.e("Occlusion", "name: ${arObject.name} set Occlusion")
                renderable = LiGShapeFactory.makePlane(size.width, size.height, it)
                renderable?.setRenderPriority(3)
                setLocalScale(zoom.scaled(scale))
            }
        } else {
            val textureUrl = arObject.textureUrl()
            // A URL that names an existing local file is loaded from disk; anything else goes to
            // Glide as a string.
            val file = File(textureUrl)
            Glide.with(context)
                .load(if (file.exists()) file else textureUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            // The longer side stays free. For size (1, 0.5) the height is fixed at 0.5 and the
            // width follows the view's 2:1 layout.
            val sizer: ViewSizer = if (size.width > size.height) {
                FixedHeightViewSizer(size.height)
            } else {
                FixedWidthViewSizer(size.width)
            }
            ViewRenderable.builder().setView(context, getViewGroup(size)).setSizer(sizer)
                .setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER)
                .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                .build().thenAccept {
                    renderable = it
                    setLocalScale(zoom.scaled(scale))
                }
        }
    }

    private fun getViewGroup(size: SizeF): View? {
        val context = context ?: return null
        // The view is laid out in pixels at the bitmap's resolution. For size (1, 0.5) and a
        // 1000x500 contentImage, the frame is 1000x500.
        val scale = max(contentImage!!.width, contentImage!!.height)
        val width = (size.width * scale).toInt()
        val height = (size.height * scale).toInt()

        val viewGroup = FrameLayout(context)
        viewGroup.layoutParams = FrameLayout.LayoutParams(width, height)
        // The ImageView fills the frame and uses FIT_XY, so the GIF stretches to exactly the
        // plane's proportions.
        imageView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        viewGroup.addView(imageView)

        return viewGroup
    }
}
