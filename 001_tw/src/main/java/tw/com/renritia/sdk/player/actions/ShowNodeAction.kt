/*
 * Makes the target node visible by enabling it on the main thread, then reports completion
 * immediately, with no animation to wait for.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

/**
 * 顯示節點
 */
class ShowNodeAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {

        actionScope.launch(Dispatchers.Main) {
            target().isEnabled = true
            done()
        }
    }
}
