/*
 * Switches to the scene the action names through the shared SceneFormContext, optionally moves it
 * in front of the camera, then finishes.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class SwitchSceneAction(
    node: ArBaseNode, action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {
        actionScope.launch {
            // With no scene id, the coroutine reports done() here, before any callback or switch.
            val sceneId = action.sceneId() ?: return@launch done()
            val repositionToCamera = action.repositionToCamera()
            // A missing repositionToCamera value counts as false, so repositioning happens only
            // when it is true.
            val currentRepositionToCameraFlag = repositionToCamera ?: false
            SceneFormContext.sharedInstance.sceneWillReplace?.invoke()
            SceneFormContext.sharedInstance.switchToScene(sceneId)
            if (currentRepositionToCameraFlag)
                SceneFormContext.sharedInstance.repositionSceneToCamera()
            done()
        }
    }
}
