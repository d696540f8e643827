/*
 * Builds a box of the given size with a transparent material in the given colour, and sets it as
 * the renderable once the material future completes.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory

import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

class ArCubeNode(
    context: Context,
    size: Vector3,
    color: String,
) : LiGBaseNode(context) {

    init {
        // parseColor throws IllegalArgumentException on a colour string it cannot parse.
        val mColor = Color(android.graphics.Color.parseColor(color))
        // Half the size on each axis, e.g. size (1, 2, 1) gives center (0.5, 1, 0.5).
        val center = Vector3(size.x / 2, size.y / 2, size.z / 2)
        MaterialFactory
            .makeTransparentWithColor(context, mColor)
            .thenAccept {
                val cubeRenderable = LiGShapeFactory.makeCube(size, center, it)
                setRenderable(cubeRenderable)
            }
    }
}
