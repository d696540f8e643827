/*
 * Builds the player's shape renderables: cube, sphere and cylinder as Sceneform's ShapeFactory
 * makes them, and a flat plane, which ShapeFactory lacks. The plane lies in the node's x-y plane,
 * centred on its origin and facing +z, with its texture spanning the whole quad; its material may
 * be left null and set later.
 */
package tw.com.renritia.sdk.player.nodes.rendering

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Vertex

object LiGShapeFactory {
    fun makeCube(size: Vector3, center: Vector3, material: Material): ModelRenderable {
        return ShapeFactory.makeCube(size, center, material)
    }

    fun makeSphere(radius: Float, center: Vector3, material: Material): ModelRenderable {
        return ShapeFactory.makeSphere(radius, center, material)
    }

    fun makeCylinder(radius: Float, height: Float, center: Vector3, material: Material): ModelRenderable {
        return ShapeFactory.makeCylinder(radius, height, center, material)
    }

    /**
     * A width by height quad, e.g. 1 by 0.5625 spans x from -0.5 to 0.5 and y from -0.28125 to
     * 0.28125; two triangles wound counter-clockwise seen from +z.
     */
    fun makePlane(width: Float, height: Float, material: Material?): ModelRenderable {
        val halfWidth = width / 2
        val halfHeight = height / 2
        val normal = Vector3.back()
        val vertices = listOf(
            vertex(-halfWidth, -halfHeight, normal, 0f, 0f),
            vertex(halfWidth, -halfHeight, normal, 1f, 0f),
            vertex(halfWidth, halfHeight, normal, 1f, 1f),
            vertex(-halfWidth, halfHeight, normal, 0f, 1f)
        )
        val submesh = RenderableDefinition.Submesh.builder()
            .setTriangleIndices(listOf(0, 1, 2, 0, 2, 3))
            .setMaterial(material)
            .build()
        val definition = RenderableDefinition.builder()
            .setVertices(vertices)
            .setSubmeshes(listOf(submesh))
            .build()
        return ModelRenderable.builder()
            .setSource(definition)
            .build()
            .get()
    }

    private fun vertex(x: Float, y: Float, normal: Vector3, u: Float, v: Float): Vertex {
        return Vertex.builder()
            .setPosition(Vector3(x, y, 0f))
            .setNormal(normal)
            .setUvCoordinate(Vertex.UvCoordinate(u, v))
            .build()
    }
}
