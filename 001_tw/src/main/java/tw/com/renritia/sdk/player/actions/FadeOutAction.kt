/*
 * Fades the target node from opaque to transparent over the action's finish time and reports
 * completion when the animation ends. The listener is attached before the animator is started on
 * the main thread, so it sees every callback.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class FadeOutAction(
    node: ArBaseNode, action: ArActionModel
): BaseAction(node, action) {

    override suspend fun execute() {
        val animator =  target().alphaAnimation(
            1.0f,
            0.0f,
            time = action.timeToFinished()
        )
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                target().isSelectable = false
            }
            override fun onAnimationEnd(animation: Animator) {
                actionScope.launch {
                    done()
                }
                // After a full fade the node is invisible, so it stays unselectable.
                target().isSelectable = false
            }
            override fun onAnimationCancel(animation: Animator) {
                //fade out 透明度不可為0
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
