/*
 * Stops a model node's animation and makes the target unselectable, each in its own main-thread
 * coroutine; the second one calls done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArModelNode

class StopAnimationAction(
    node: ArBaseNode, action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {
        (target() as? ArModelNode)?.let {
            actionScope.launch(Dispatchers.Main) {
                it.stopAnimation()
            }
        }

        actionScope.launch(Dispatchers.Main) {
            target().isSelectable = false
            done()
        }
    }
}
