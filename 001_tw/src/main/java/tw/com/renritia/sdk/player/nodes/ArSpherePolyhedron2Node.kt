/*
 * Arranges child AR objects as flat faces on a stack of rings, one ring per floor, and spins the
 * whole group about its vertical axis while it is active. The constructor places each face from
 * the model's face and floor settings and builds its child asynchronously on the main thread.
 * Activation and deactivation start and cancel one endlessly repeating animator on this node's
 * localRotation.
 */
package tw.com.renritia.sdk.player.nodes

import android.animation.ObjectAnimator
import android.content.Context
import android.view.animation.LinearInterpolator
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.QuaternionEvaluator
import com.google.ar.sceneform.math.Vector3
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.extension.toQuaternion
import tw.com.renritia.sdk.player.model.ArObjectModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class ArSpherePolyhedron2Node(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {

    /**
     * Faces are added only when their child finishes building, so this starts empty and its order
     * follows completion, not face index.
     */
    internal val element = ArrayList<LiGBaseNode>()
    private val count = arObject.floorCount() * arObject.faceCount()
    private val faceGapList = arObject.faceGapList()
    private val floorAngles = arObject.floorAngles()
    private val textureSets = arObject.textureSets()

    /**
     * Non-null exactly while a spin runs; start and stop check it, so repeated calls do nothing.
     */
    private var orbitAnimation: ObjectAnimator? = null
    private val clockwise = true
    private var playStatus = false


    init {
        val faceAngle = 360f / arObject.faceCount()
        arObject.subEvents()

        repeat(arObject.floorCount()) { floorIndex ->
            val faceGap = if (faceGapList.size <= floorIndex) arObject.faceGap() else faceGapList[floorIndex]
            // The ring's circumference equals the faces and gaps laid end to end: width 1, gap 0
            // and six faces give 6 / 2π ≈ 0.955.
            val radius = ((arObject.faceWidth() + faceGap) * arObject.faceCount()) / (PI.toFloat() * 2f)
            // Per-floor tilt is used only when there is exactly one entry per floor; otherwise
            // every floor gets 0.
            val floorAngle = if (floorAngles.size == arObject.floorCount()) floorAngles[floorIndex] else 0f
            // Height 1 and gap 0.2 put floor 0 at -0.5 and floor 1 at 0.7.
            val floorHeight = (arObject.floorHeight() + arObject.floorGap()) * floorIndex - arObject.floorHeight() / 2f
            repeat(arObject.faceCount()) { faceIndex ->
                val x = (radius * sin(faceAngle * faceIndex * (PI / 180f)))
                val z = (radius * cos(faceAngle * faceIndex * (PI / 180f)))

                val position = Vector3(x.toFloat(), floorHeight, z.toFloat())
                val rotation = Vector3(floorAngle, faceAngle * faceIndex, 0f).toQuaternion()

                // Children are matched in floor-major order; a face with no child is skipped.
                arObject.children().getOrNull(floorIndex * arObject.faceCount() + faceIndex)?.let {
                    val childModel = ArObjectModel(it)
                    MainScope().launch {
                        if (childModel.buildARNode(context)) {
                            childModel.arObject.model?.fields?.width = childModel.faceWidth()
                            childModel.arObject.model?.fields?.height = childModel.floorHeight()

                            childModel.node.also { node ->
                                node.parent = this@ArSpherePolyhedron2Node
                                node.localPosition = position
                                node.localRotation = rotation
                                node.localScale = Vector3(childModel.faceWidth(), childModel.floorHeight(), 0f)
                                node.name = "${arObject.id}_${floorIndex * arObject.faceCount() + faceIndex + 1}"
                                element.add(node)
                            }
                        }
                    }
                }
                // Becomes true once any face is visited, so with zero floors or faces activation
                // never spins.
                playStatus = true
            }
        }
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
        // speed is seconds per full turn: 10 gives a 10000 ms cycle.
        orbitAnimation?.duration = (arObject.speed() * 1000).toLong()
        orbitAnimation?.start()
    }

    fun stopAnimation() {
        if (this.orbitAnimation == null) {
            return
        }
        this.orbitAnimation?.cancel()
        // The next start builds a new animator, so the turn begins again from the first keyframe.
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
                // With four keyframes this yields 0, 120, 240, 360, reversed when clockwise; 0 and
                // 360 alone are the same orientation, so the middle steps give each interpolation
                // a definite direction.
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
            // The last keyframe matches the first orientation, so each restart continues without a
            // jump.
            orbitAnimation.repeatMode = ObjectAnimator.RESTART
            orbitAnimation.interpolator = LinearInterpolator()
            orbitAnimation.setAutoCancel(true)

            return orbitAnimation
        }
    }
}
