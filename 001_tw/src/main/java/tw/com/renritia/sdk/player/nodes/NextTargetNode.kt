/*
 * Shows a marker for the next navigation target, as either a path model or a destination model. A
 * main-thread coroutine loads both models and adds a light, and the node stays disabled until
 * reposition. Reposition then swaps in the right model, restarts its animation, enables the node
 * and moves it.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.R

class NextTargetNode(context: Context): LiGBaseNode(context) {
    private var pathModel: ModelRenderable? = null
    private var destModel: ModelRenderable? = null

    init {
        MainScope().launch {
            pathModel = loadModel(R.raw.node_path_s_4_nolight)
            destModel = loadModel(R.raw.node_final_s_4_nolight)

            //light
            addLight(Vector3(0f, 0.3f, 0.2f))

            //setup
            isEnabled = false
        }
    }

    fun reposition(isFinal: Boolean, newPosition: Vector3) {
        // A call made before loading finishes sets the renderable to null.
        renderable = if(isFinal.not()) {
            pathModel
        }else {
            destModel
        }
        renderableInstance?.animate(true)?.start()

        //setup
        isEnabled = true

        localPosition = newPosition
    }
}
