/*
 * Changes the playback speed of a model node's animation on the main thread, then reports
 * completion.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArModelNode

/**
 * 設定模型動畫速度
 */
class SetSpeedAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {
        target().let {
            // Only ArModelNode has a play speed; for any other node only done() is called.
            if (it is ArModelNode) {
                actionScope.launch(Dispatchers.Main) {
                    it.setPlaySpeed(action.speed())
                    done()
                }
            } else actionScope.launch { done() }
        }
    }
}
