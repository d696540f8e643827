/*
 * Runs the shared SceneFormContext's game call for the target's AR object id in a main-thread
 * coroutine. Completion is then reported only after that call returns.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class GameAction(
    node: ArBaseNode, action: ArActionModel
): BaseAction(node, action){

    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            SceneFormContext.sharedInstance.callGameAPI(target().arObject.id)
            done()
        }
    }
}
