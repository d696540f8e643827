/*
 * Draws three colored axis bars (red X, green Y, blue Z) as children of this node. Construction
 * starts three independent asynchronous material builds. Each completion callback builds one
 * elongated cube and attaches it to this node. The axes can therefore appear in any order, and
 * each appears only after its own material is ready.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

internal class ArOriginNode(context: Context) : LiGBaseNode(context){

    /**
     * Thickness of the two short dimensions of every axis cube. It is read only inside the init
     * callbacks.
     */
    private var axisWidth = 0.05f

    init {
        val colorX = Color(android.graphics.Color.RED)
        val colorY = Color(android.graphics.Color.GREEN)
        val colorZ = Color(android.graphics.Color.BLUE)

        val xAxisNode = Node()
        val yAxisNode = Node()
        val zAxisNode = Node()

        MaterialFactory.makeOpaqueWithColor(context, colorX).thenAccept {
            // A center of 0.2 with a length of 0.4 makes the bar run from the origin to 0.4 along
            // X, so it starts at the node's origin instead of straddling it; the Y and Z bars
            // repeat this pattern.
            val center = Vector3(0.2f, 0f, 0f)
            val axisRenderable = LiGShapeFactory.makeCube(Vector3(0.4f, axisWidth, axisWidth), center, it)
            xAxisNode.renderable = axisRenderable
            xAxisNode.renderable?.renderPriority = 7
            // The renderable is assigned before parenting, so the child is never in the scene
            // without geometry.
            xAxisNode.setParent(this)
        }

        MaterialFactory.makeOpaqueWithColor(context, colorY).thenAccept {
            val center = Vector3(0f, 0.2f, 0f)
            val axisRenderable = LiGShapeFactory.makeCube(Vector3(axisWidth, 0.4f, axisWidth), center, it)
            yAxisNode.renderable = axisRenderable
            yAxisNode.renderable?.renderPriority = 7
            yAxisNode.setParent(this)
        }

        MaterialFactory.makeOpaqueWithColor(context, colorZ).thenAccept {
            val center = Vector3(0f, 0f, 0.2f)
            val axisRenderable = LiGShapeFactory.makeCube(Vector3(axisWidth, axisWidth, 0.4f), center, it)
            zAxisNode.renderable = axisRenderable
            zAxisNode.renderable?.renderPriority = 7
            zAxisNode.setParent(this)
        }
    }

}
