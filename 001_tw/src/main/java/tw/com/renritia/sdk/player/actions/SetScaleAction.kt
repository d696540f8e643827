/*
 * Scales the target node to the action's scale over the action's finish time and reports
 * completion when the animation ends. The listener is attached before the animator is started on
 * the main thread, so the end event cannot be missed.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

/**
 * 設定模型比例
 */
class SetScaleAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {
        val animator = target().scaleAnimation(action.scale(), action.timeToFinished())

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // done() is launched in actionScope because this listener callback cannot suspend.
                actionScope.launch {
                    done()
                }
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        runInMainThread({animator.start()}, false)
    }
}
