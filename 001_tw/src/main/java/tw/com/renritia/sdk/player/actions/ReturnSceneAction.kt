/*
 * Sends the AR view back to the previous scene. Inside the action scope it fires the optional
 * scene-replace callback, then reverts the scene and the origin, and finally reports done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class ReturnSceneAction(node: ArBaseNode, action: ArActionModel): BaseAction(node, action) {
    override suspend fun execute() {
        actionScope.launch {
            // A null sceneWillReplace is skipped, and the revert still runs.
            SceneFormContext.sharedInstance.sceneWillReplace?.invoke()
            SceneFormContext.sharedInstance.revertToLastScene()
            SceneFormContext.sharedInstance.revertOrigin()
            done()
        }
    }
}
