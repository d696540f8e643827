/*
 * Holds back the following actions by running the target node's wait animator for the action's
 * delay time. The animator serves only as a timer, and completion comes from its end callback,
 * which is launched in actionScope.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

/**
 * 暫停後繼動作一段時間
 */
class SleepAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {

        val animator = target().wait(action.delayTime())

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                actionScope.launch {
                    done()
                }
            }

            // Under Android's Animator contract a cancel also reaches onAnimationEnd, so done()
            // still follows a cancelled wait.
            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Started at once: the animator alone takes the delay time.
        actionScope.launch { animator.start() }
    }
}
