/*
 * Shows a 2D particle system in the AR scene by inflating a layout that holds a ParticleSystemView
 * and wrapping it in a ViewRenderable. The particle system is created from that view at
 * construction, and its emission point is set after the view's first layout. start configures the
 * system, starts emission and then loads the particle image with Glide. stop halts emission, takes
 * the image from the system and recycles it, and release calls stop before handing the system back
 * to its view.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ar.sceneform.rendering.FixedWidthViewSizer
import com.google.ar.sceneform.rendering.ViewRenderable

import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.nodes.particleSystem.ParticleSystem
import tw.com.renritia.sdk.player.nodes.particleSystem.ParticleSystemConfig
import tw.com.renritia.sdk.player.nodes.particleSystem.ParticleSystemView

/**
 * ParticleSystemView to ARCore renderable
 */
class ArEmitterNode(context: Context) : LiGBaseNode(context) {
    private var view: View = LayoutInflater.from(context).inflate(R.layout.renderable_particle, null)
    private var particleSystem: ParticleSystem =
        (view.findViewById<ParticleSystemView>(R.id.particleView)).createParticleSystem()
    private var image: Bitmap? = null

    init {
        // FixedWidthViewSizer makes the view one scene unit wide, with the height following the
        // view's aspect ratio.
        ViewRenderable.builder()
            .setView(context, view)
            .setSizer(FixedWidthViewSizer(1f))
            .build()
            .thenAccept{ ViewRenderable: ViewRenderable ->
                setRenderable(ViewRenderable)
            }

        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // It's only necessary to initialize the particle system once.
                v.removeOnLayoutChangeListener(this)
                // Emits from the bottom centre, e.g. a 400 by 600 view gives (200, 600). Width and
                // height are zero before layout, which is why this waits for the listener.
                particleSystem.setPtcPosition(v.width / 2, v.height)
            }
        })
    }

    fun start(imageUrl: String) {
        // With no context the method returns before configuring or starting anything.
        val context = context ?: return

        // To customize the simulator behavior, change properties on a particle system config.
        val config = ParticleSystemConfig().apply {
            duration[3000f] = 0f
            theta[270f] = 0f
            rotation[0f] = 0f
            startVelocity[0f] = 0f
            endVelocity[1000f] = 0f
            startAngularRate[0f] = 0f
            endAngularRate[0f] = 0f
            startSpinRate[0f] = 0f
            endSpinRate[0f] = 0f
            startScale[3.0f] = 1.5f
            endScale[6f] = 4f
            startAlpha[0f] = 0f
            endAlpha[0.75f] = 0f
            startRed[1f] = 0f
            endRed[1f] = 0f
            startGreen[1f] = 0f
            endGreen[1f] = 0f
            startBlue[1f] = 0f
            endBlue[1f] = 0f
        }

        particleSystem.apply {
            fps = 24f
            pps = 4f
            this.config = config
            // Emission begins before the image arrives; ptcImage is set only later in the Glide
            // callback.
            start()
        }

        Glide.with(context).asBitmap()
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Integer division to a quarter on each side, e.g. 800 by 600 becomes 200 by
                    // 150. A side under 4 pixels becomes 0, which createScaledBitmap rejects.
                    val picWidth = resource.width/4
                    val picHeight = resource.height/4
                    // Other configs are scaled, then copied into a mutable ARGB_8888 bitmap;
                    // ARGB_8888 input keeps the scaled bitmap as is.
                    image = if (resource.config != Bitmap.Config.ARGB_8888) {
                        val mediumBitmap =
                            Bitmap.createScaledBitmap(resource, picWidth, picHeight, true)
                        mediumBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    } else {
                        Bitmap.createScaledBitmap(resource, picWidth, picHeight, true)
                    }
                    particleSystem.ptcImage = image
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // Do nothing.
                }
            })
    }

    fun stop() {
        particleSystem.stop()
        // The system lets go of the image before it is recycled, so a restart emits no recycled
        // bitmap before its new image arrives; recycling does nothing when none has arrived.
        particleSystem.ptcImage = null
        image?.recycle()
    }

    override fun release() {
        // Emission is halted before the particle system is released through the view that created
        // it.
        stop()
        (view.findViewById<ParticleSystemView>(R.id.particleView))
            .releaseParticleSystem(particleSystem)
        super.release()
    }
}
