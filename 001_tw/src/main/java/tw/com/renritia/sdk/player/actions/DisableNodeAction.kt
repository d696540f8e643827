/*
 * Makes its target node unselectable on the main thread, then signals completion to whoever is
 * waiting on the action.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class DisableNodeAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {
    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            target().isSelectable = false
            done()
        }
    }
}
