/*
 * Builds a flat 1 by 0.0001 by 1 box as the renderable, using a grey material whose alpha is 0,
 * once the material future completes.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color

import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGMaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

class ArFloorNode(
    context: Context,
    arObject: ArObjectModel
) : ArBaseNode(context, arObject) {

    init {
        LiGMaterialFactory.makeTransparentWithColor(context, Color(.5f, .5f, .5f, 0f), false)
            .thenAccept { material ->
                val boxRenderable = LiGShapeFactory.makeCube(Vector3(1f, 0.0001f, 1f), Vector3(0.5f, 0f, 0.5f), material)
                setRenderable(boxRenderable)
        }
    }
}
