/*
 * Loads an animated arrow glTF model asynchronously and, on the main thread, attaches it to this
 * node 0.5 below and 2 ahead of its parent. Any built-in animation is started with animate(true).
 * A light facing +Z is added once loading finishes, and load failures are only printed.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import tw.com.renritia.sdk.player.R

class ArrowNode(context: Context) : LiGBaseNode(context) {
    init {
        ModelRenderable.builder()
            .setSource(context, R.raw.arrow_s_4_nolight)
            .setIsFilamentGltf(true)
            .build().thenAcceptAsync {  renderable ->
                MainScope().launch {
                    this@ArrowNode.setRenderable(renderable)
                    this@ArrowNode.localPosition = Vector3(0f, -0.5f, -2f)

                    with(renderableInstance) {
                        if(hasAnimations()) {
                            animate(true).start()
                        }
                    }
                    this@ArrowNode.addLight(Vector3(0f, 0f, 1f))
                }
            }
            .exceptionally {
                it.printStackTrace()
                // Returns null to satisfy the exceptionally signature. The node is then left
                // without a model.
                return@exceptionally null
            }
    }
}
