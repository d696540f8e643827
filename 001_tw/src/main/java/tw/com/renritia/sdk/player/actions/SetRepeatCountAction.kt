/*
 * For model nodes, sets the animation repeat count, restarts the animation on the main dispatcher
 * and then reports done(). For any other node type, execute only reports done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArModelNode

class SetRepeatCountAction(node: ArBaseNode, action: ArActionModel): BaseAction(node, action) {

    override suspend fun execute() {
        val modelNode = (target() as? ArModelNode)
        if (modelNode != null) {
            actionScope.launch(Dispatchers.Main) {
                // Passes one less than the action's count; for example, 3 becomes 2.
                modelNode.setRepeatCount(action.repeatCount() - 1)
                modelNode.startAnimation()
                done()
            }
        } else actionScope.launch { done() }
    }
}
