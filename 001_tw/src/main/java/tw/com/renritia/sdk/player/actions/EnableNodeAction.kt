/*
 * Makes its target node selectable again on the main thread, then signals completion to whoever is
 * waiting on the action.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class EnableNodeAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {
    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            target().isSelectable = true
            done()
        }
    }
}
