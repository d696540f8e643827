/*
 * Fades the target node from fully transparent to opaque over the action's finish time, then
 * reports completion. The animator is built first, a listener ties selectability and done() to its
 * lifecycle, and only then is it started on the main thread.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class FadeInAction (
    node: ArBaseNode, action: ArActionModel
): BaseAction(node, action) {

    override suspend fun execute() {
        val animator = target().alphaAnimation(
            0f,
            1f,
            time = action.timeToFinished()
        )
        // The node can't be selected while fading. On a normal end it becomes selectable again and
        // done() is signalled.
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                target().isSelectable = false
            }
            override fun onAnimationEnd(animation: Animator) {
                // Listener callbacks are not coroutines, so done() is launched on actionScope.
                actionScope.launch {
                    done()
                }
                target().isSelectable = true
            }
            override fun onAnimationCancel(animation: Animator) {
                //fade in 透明度不可為0
                if(target().getAlpha()>0) {
                    target().isSelectable = true
                }
            }
            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        runInMainThread({ animator.start() }, false)
    }

}
