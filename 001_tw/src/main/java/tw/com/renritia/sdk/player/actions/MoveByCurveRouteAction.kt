/*
 * Plays the animator set from orbitMoveWithUpDown, built from the action's radius, start and end
 * angles, duration and curve scale, then returns the target node to its starting pose. The
 * listener is attached before the set is started on the main thread.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class MoveByCurveRouteAction(
    val node: ArBaseNode, action: ArActionModel
): BaseAction(node, action) {

    override suspend fun execute() {
        // The local pose is captured before animating so onAnimationEnd can restore it. The route
        // therefore leaves no lasting displacement or turn.
        val initialPosition = target().localPosition
        val initialRotation = target().localRotation
        val animatorSet = target().orbitMoveWithUpDown(target(), action.radius(), action.startAngle(), action.endAngle(), action.timeToFinished(), action.curveScale())
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }
            override fun onAnimationEnd(animation: Animator) {
                target().localPosition = initialPosition
                target().localRotation = initialRotation
                actionScope.launch {
                    done()
                }
            }
            // Cancellation neither restores the pose nor calls done().
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        runInMainThread({ animatorSet.start() }, false)
    }

}
