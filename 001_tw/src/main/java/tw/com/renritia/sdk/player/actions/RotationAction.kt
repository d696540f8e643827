/*
 * Animates a node's local rotation by the action's x, y, z angle offsets over timeToFinished
 * seconds. getRotateAngles turns the offsets into a list of quaternion keyframes, and an
 * ObjectAnimator moves through them on the localRotation property. The animator uses
 * QuaternionEvaluator and linear timing, and it is started on the main thread. Its end listener
 * reports done() in the action scope.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.QuaternionEvaluator
import com.google.ar.sceneform.math.Vector3
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.extension.toEulerAngle
import tw.com.renritia.sdk.player.extension.toQuaternion
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class RotationAction(node: ArBaseNode, action: ArActionModel): BaseAction(node, action) {
    override suspend fun execute() {
        val by = Vector3(action.x(), action.y(), action.z())
        val rotationAnimator = ObjectAnimator()
        // ObjectAnimator spreads these keyframes evenly across the whole duration.
        rotationAnimator.setObjectValues(*getRotateAngles(target(), by, timeToFinished = action.timeToFinished()).toTypedArray())
        rotationAnimator.propertyName = "localRotation"

        rotationAnimator.setEvaluator(QuaternionEvaluator())
        rotationAnimator.target = target()
        rotationAnimator.interpolator = LinearInterpolator()
        // Starting this animator cancels any other running ObjectAnimator on the same node and
        // property.
        rotationAnimator.setAutoCancel(true)
        // Converts seconds to milliseconds; for example, 1.5 becomes 1500 ms.
        rotationAnimator.setDuration((action.timeToFinished() * 1000).toLong())

        rotationAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {

            }

            override fun onAnimationEnd(p0: Animator) {
                actionScope.launch {
                    done()
                }
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })

        runInMainThread({
            rotationAnimator.start()
        }, false)
    }

    // Builds keyframes every half second, interpolating the Euler angles from the current rotation to the rotated one
    private fun getRotateAngles(
        node: ArBaseNode,
        rotateBy: Vector3,
        timeToFinished: Float
    ): ArrayList<Quaternion> {
        val startAngle = node.localRotation.toEulerAngle()
        // The offsets are added in Euler degrees, not composed as quaternions.
        val endAngle = Vector3.add(startAngle, rotateBy)

        val currentTime = 0.0f
        val segmentDuration = 0.5f
        val targetAngles = arrayListOf<Quaternion>()
        // The first keyframe is the exact current quaternion, so the animation starts without a
        // jump.
        targetAngles.add(node.localRotation)

        var angleTime = currentTime
        while (angleTime < timeToFinished) {
            angleTime += segmentDuration

            // With timeToFinished 1.0, the loop gives ratios 0.5 and 1.0, so there are three
            // keyframes counting the start; the last step stops at timeToFinished, so the ratio
            // never passes 1 (1.2 gives 0.5 / 1.2, 1.0 / 1.2 and 1.0).
            val lerpRatio = minOf(angleTime, timeToFinished) / timeToFinished
            val tempAngle = Vector3.lerp(startAngle, endAngle, lerpRatio)

            // Kotlin's % keeps the sign, so each component stays between -360 and 360; for
            // example, 400 becomes 40 and -400 becomes -40.
            val smoothAngle = Vector3(
                tempAngle.x % 360,
                tempAngle.y % 360,
                tempAngle.z % 360
            )

            targetAngles.add(smoothAngle.toQuaternion())
        }
        return targetAngles
    }
}
