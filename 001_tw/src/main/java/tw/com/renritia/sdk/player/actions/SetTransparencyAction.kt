/*
 * Fades the target node from its current alpha to the action's transparency and turns off touch
 * selection while the fade runs. Selection comes back only if the node is still visible
 * afterwards, so a fade to zero leaves it unselectable.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

/**
 * 設定透明度
 */
class SetTransparencyAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {

        // 透明度動畫產生器
        val startAlpha = target().getAlpha()
        val endAlpha = action.transparency()
        // The fade starts from whatever alpha the node has when the action runs; for example, 0.4
        // to 0 fades out and leaves selection off.
        val animator = target().alphaAnimation(startAlpha, endAlpha, action.timeToFinished())

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // 動畫開始時，取消觸控事件
                target().isSelectable = false
            }

            override fun onAnimationEnd(animation: Animator) {
                actionScope.launch {
                    done()
                }
                // 動畫結束時，如果透明度 > 0，表示可以觸控，反之則保留取消
                if (target().getAlpha() > 0f) {
                    target().isSelectable = true
                }
            }

            // Android's Animator also calls onAnimationEnd after a cancel, so done() is not
            // launched here.
            override fun onAnimationCancel(animation: Animator) {
                // 動畫取消時，如果透明度 > 0，表示可以觸控，反之則保留取消
                if (target().getAlpha() > 0f) {
                    target().isSelectable = true
                }
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        runInMainThread({animator.start()}, false)
    }
}
