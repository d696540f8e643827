/*
 * Builds a stacked set of rings of textured planes, one ring per floor, and spins the whole group
 * about its vertical axis while active. The constructor computes each face's position and tilt,
 * creates a sized plane for it at once, names it by its one-based index and hooks up any
 * sub-events keyed by that name. Activation creates an endlessly repeating linear animator on this
 * node's localRotation, and deactivation cancels and drops it.
 */
package tw.com.renritia.sdk.player.nodes

import android.animation.ObjectAnimator
import android.content.Context
import android.view.animation.LinearInterpolator
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.QuaternionEvaluator
import com.google.ar.sceneform.math.Vector3
import tw.com.renritia.sdk.player.extension.toQuaternion
import tw.com.renritia.sdk.player.model.ArModelEnum
import tw.com.renritia.sdk.player.model.ArObject
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.model.arObject.ArModel
import tw.com.renritia.sdk.player.model.arObject.Zoom
import tw.com.renritia.sdk.player.model.arObject.arModel.ModelFields
import tw.com.renritia.sdk.player.model.arObject.arModel.Texture
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class ArSpherePolyhedronNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {

    /**
     * Filled synchronously in face-index order during construction.
     */
    private val element = ArrayList<LiGBaseNode>()
    private val count = arObject.floorCount() * arObject.faceCount()
    private val faceGapList = arObject.faceGapList()
    private val floorAngles = arObject.floorAngles()
    private val textureSets = arObject.textureSets()

    /**
     * Non-null exactly while a spin runs; both start and stop rely on it.
     */
    private var orbitAnimation: ObjectAnimator? = null
    private val clockwise = true
    private var playStatus = false


    init {
        val faceAngle = 360f / arObject.faceCount()
        val subEventsMap = arObject.subEvents()

        repeat(arObject.floorCount()) { floorIndex ->
            val faceGap = if (faceGapList.size <= floorIndex) arObject.faceGap() else faceGapList[floorIndex]
            // Chosen so the faces and gaps exactly wrap the circumference: width 2, gap 0.5 and
            // four faces give 10 / 2π ≈ 1.59.
            val radius = ((arObject.faceWidth() + faceGap) * arObject.faceCount()) / (PI.toFloat() * 2f)
            val floorAngle = if (floorAngles.size == arObject.floorCount()) floorAngles[floorIndex] else 0f
            // Floor 0 is centred half a face height below the origin; each higher floor adds
            // height plus gap.
            val floorHeight = (arObject.floorHeight() + arObject.floorGap()) * floorIndex - arObject.floorHeight() / 2f
            repeat(arObject.faceCount()) { faceIndex ->
                val x = (radius * sin(faceAngle * faceIndex * (PI / 180f)))
                // Face i sits faceAngle·i degrees around the y axis, so face 0 lies on +z and
                // faces are spaced evenly.
                val z = (radius * cos(faceAngle * faceIndex * (PI / 180f)))

                val position = Vector3(x.toFloat(), floorHeight, z.toFloat())
                val rotation = Vector3(floorAngle, faceAngle * faceIndex, 0f).toQuaternion()

                // Floor-major index: with six faces, floor 1 face 2 gives 8, which picks
                // textureSets[8] and the name suffix 9.
                val index = floorIndex * arObject.faceCount() + faceIndex

                val surfaceNode = loadSingleSubNode(context, index)
                surfaceNode.also { node ->
                    node.parent = this@ArSpherePolyhedronNode
                    node.localPosition = position
                    node.localRotation = rotation
                    node.localScale = Vector3(arObject.faceWidth(), arObject.floorHeight(), 0f)
                    // The name must be set before the lookup below, since sub-events are keyed by
                    // it.
                    node.name = "${arObject.id}_${index + 1}"

                    if (subEventsMap.containsKey(node.name)) {
                        // Each sub-event listed for this face is bound to its plane.
                        subEventsMap[node.name]?.forEach { subEvent -> subEvent.registeredBy(node) }
                    }
                    element.add(surfaceNode)
                }
            }
        }
        // Set after the loops, so it is true even when there are no faces.
        playStatus = true
    }

    private fun loadSingleSubNode(context: Context, index: Int): ArPlaneWithSizeNode {
        // Wraps a plane-with-size model whose size matches one face and whose texture url is this
        // face's texture.
        val tempArObject = ArObjectModel(
            ArObject(
                zoom = Zoom(),
                model = ArModel(
                    type = ArModelEnum.PLANE_WITH_SIZE.type,
                    fields = ModelFields(
                        null, null, null, null, null, null, null, null, true,
                        arObject.faceWidth(), arObject.floorHeight()
                    ),
                    texture = Texture(
                        url = textureSets.let {
                            // An index outside the texture list leaves the texture url null
                            // instead of throwing.
                            if (-1 < index && index < it.size) it[index] else null
                        }
                    )
                )
            )
        )
        return ArPlaneWithSizeNode(context, tempArObject)
    }

    override fun onActivate() {
        if (playStatus) {
            this.startAnimation()
        }
    }

    override fun onDeactivate() {
        if (playStatus) {
            this.stopAnimation()
        }
    }

    fun startAnimation() {
        if (this.orbitAnimation != null) {
            return
        }

        orbitAnimation = createAnimator(clockwise)
        orbitAnimation?.target = this
        // Speed is seconds per revolution: 5 gives 5000 ms.
        orbitAnimation?.duration = (arObject.speed() * 1000).toLong()
        orbitAnimation?.start()
    }

    fun stopAnimation() {
        if (this.orbitAnimation == null) {
            return
        }
        this.orbitAnimation?.cancel()
        // A later start begins from the first keyframe again.
        this.orbitAnimation = null
    }

    companion object {
        /**
         * 產生旋轉動畫
         *
         * @param clockwise 是否順時鐘
         */
        private fun createAnimator(clockwise: Boolean): ObjectAnimator {
            // Node's setLocalRotation method accepts Quaternions as parameters.
            // First, set up orientations that will animate a circle.
            val orientations = arrayOfNulls<Quaternion>(4)

            for (i in orientations.indices) {
                // Four keyframes give 0, 120, 240, 360, or 360, 240, 120, 0 when clockwise; the
                // middle steps keep each interpolation under a half turn.
                var orientation = (360 * i).toFloat() / (orientations.size - 1)
                if (clockwise) {
                    orientation = 360 - orientation
                }

                orientations[i] = Quaternion.axisAngle(Vector3(0f, 1f, 0f), orientation)
            }

            // Next, create a ValueAnimator to animate between each orientation
            val orbitAnimation = ObjectAnimator()
            orbitAnimation.setObjectValues(*orientations)

            // Next, give it the localRotation property.
            orbitAnimation.propertyName = "localRotation"

            // Use Sceneform's QuaternionEvaluator.
            orbitAnimation.setEvaluator(QuaternionEvaluator())

            //  Allow orbitAnimation to repeat forever
            orbitAnimation.repeatCount = ObjectAnimator.INFINITE
            orbitAnimation.repeatMode = ObjectAnimator.RESTART
            orbitAnimation.interpolator = LinearInterpolator()
            // Starting cancels any other running animator on the same target and property.
            orbitAnimation.setAutoCancel(true)

            return orbitAnimation
        }
    }
}
