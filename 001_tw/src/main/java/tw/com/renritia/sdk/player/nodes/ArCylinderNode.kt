/*
 * Builds a cylinder renderable from the object's radius and height, with its center raised by half
 * the height. Occluded objects get an occlusion material and render priority 3, so they draw
 * before default-priority content. All other objects get a faint white transparent material.
 * Materials are created asynchronously, so the renderable appears only when the material future
 * completes.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color

import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.nodes.rendering.LiGMaterialFactory
import tw.com.renritia.sdk.player.nodes.rendering.LiGShapeFactory

/**
 * Shapes tend to be rendered with a white color
 * because they do not have a texture applied to them.
 * If needed, an image can be added via a Material instance attached to the Renderable.
 */

class ArCylinderNode(
    context: Context,
    arObject: ArObjectModel
) : ArBaseNode(context, arObject) {

    /**
     * A fresh zero vector shifted up by half the height, e.g. height 2 gives (0, 1, 0).
     */
    val center = Vector3.zero().apply {
        y += arObject.height() / 2
    } //Specifies the center of the cylinder.

    /**
     * Alpha 0x50 (80 of 255) over white, about 31% opaque.
     */
    private val color = "#50FFFFFF"

    init {
        // 設置顏色
        val mColor = Color(android.graphics.Color.parseColor(color))
        val isOcclusion = arObject.occluded()
        if (isOcclusion) {
            LiGMaterialFactory.makeOcclusion(context).thenAccept { material ->
                val model =
                    LiGShapeFactory.makeCylinder(
                        arObject.radius(),
                        arObject.height(),
                        center,
                        material
                    )
                setRenderable(model)
                renderable?.let {
                    it.renderPriority = 3    //Set Render Priority.
                }
            }
        } else {
            LiGMaterialFactory.makeTransparentWithColor(context, mColor, false)
                .thenAccept { material ->
                    val model =
                        LiGShapeFactory.makeCylinder(
                            arObject.radius(),
                            arObject.height(),
                            center,
                            material
                        )
                    setRenderable(model)
                }
        }
    }
}
