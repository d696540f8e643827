/*
 * Builds a node that shows three coloured bars meeting at its own origin: red along X, green along
 * Y and blue along Z. Each bar's material is made asynchronously, and the bar's child node is
 * parented here only in that callback, so the bars can appear at different times.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

class OriginNode(context: Context): LiGBaseNode(context) {
    // Axis width
    private var axisWidth: Float = 0.05f

    init {
        // Axis colors
        val colorX = Color(android.graphics.Color.RED)
        val colorY = Color(android.graphics.Color.GREEN)
        val colorZ = Color(android.graphics.Color.BLUE)

        // Construct 3 axis
        val xAxisNode = Node()
        val yAxisNode = Node()
        val zAxisNode = Node()

        MaterialFactory.makeOpaqueWithColor(context, colorX).thenAccept { material ->
            val renderableCenter = Vector3(0.2f, 0f, 0f)
            val size = Vector3(0.4f, axisWidth, axisWidth)
            xAxisNode.renderable = LiGShapeFactory.makeCube(size, renderableCenter, material)
            // Priority 7 is Sceneform's last render priority, so the axes draw after
            // default-priority renderables.
            xAxisNode.renderable?.setRenderPriority(7)
            xAxisNode.setParent(this)
        }
        MaterialFactory.makeOpaqueWithColor(context, colorY).thenAccept { material ->
            val renderableCenter = Vector3(0f, 0.2f, 0f)
            val size = Vector3(axisWidth, 0.4f, axisWidth)
            yAxisNode.renderable = LiGShapeFactory.makeCube(size, renderableCenter, material)
            yAxisNode.renderable?.setRenderPriority(7)
            yAxisNode.setParent(this)
        }
        MaterialFactory.makeOpaqueWithColor(context, colorZ).thenAccept { material ->
            val renderableCenter = Vector3(0f, 0f, 0.2f)
            val size = Vector3(axisWidth, axisWidth, 0.4f)
            zAxisNode.renderable = LiGShapeFactory.makeCube(size, renderableCenter, material)
            zAxisNode.renderable?.setRenderPriority(7)
            zAxisNode.setParent(this)
        }
    }
}
