/*
 * Hides the target node by disabling it in a main-thread coroutine on actionScope, then completes
 * at once with no animation or delay.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class HideNodeAction(
    node: ArBaseNode, action: ArActionModel
): BaseAction(node, action) {

    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            target().isEnabled = false
            done()
        }
    }


}
