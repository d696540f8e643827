/*
 * Runs one action that moves its node around a rectangle: the node builds the animator from the
 * action's width, height, move time, turn time and direction, a listener reports completion, and
 * the animator is started through runInMainThread. The action finishes only when that animator
 * ends.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class MoveByRectRouteAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {

        val animatorSet = target().rectMoveAnimation(
            action.width(),
            action.height(),
            action.moveActionTime(),
            action.rotateActionTime(),
            action.clockwise()
        )

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Completion is signalled from actionScope rather than inside the callback, and
                // only on a normal end; repeat, start and cancel do nothing, so a cancelled
                // animation never calls done().
                actionScope.launch {
                    done()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        runInMainThread({
            animatorSet.start()
        },false)

    }

}
