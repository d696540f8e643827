/*
 * Fades a node's alpha by a relative amount over timeToFinished seconds, using the node's own
 * alphaAnimation started on the main thread. The node can't be selected while the fade runs. When
 * the fade ends or is cancelled, the node becomes selectable again only if it is still visible.
 * Only the end callback reports done().
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class SetRelativeTransparencyAction(node: ArBaseNode, action: ArActionModel): BaseAction(node, action) {

    override suspend fun execute() {
        val startAlpha = target().getAlpha()
        // The amount is added to the current alpha; for example, 0.8 with -0.5 ends at 0.3.
        val endAlpha = startAlpha + action.transparency()

        val alphaAnimator = target().alphaAnimation(startAlpha, endAlpha, action.timeToFinished())

        alphaAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                actionScope.launch {
                    done()
                }
                // A node that faded to alpha 0 stays unselectable.
                if( target().getAlpha() > 0 )
                    target().isSelectable = true
            }

            override fun onAnimationCancel(animation: Animator) {
                if( target().getAlpha() > 0 )
                    target().isSelectable = true
            }

            override fun onAnimationStart(animation: Animator) {
                target().isSelectable = false
            }
        })

        runInMainThread({
            alphaAnimator.start()
        }, false)
    }
}
