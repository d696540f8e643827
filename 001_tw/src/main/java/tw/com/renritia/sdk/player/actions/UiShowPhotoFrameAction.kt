/*
 * Asks the shared scene context to show a photo frame for this node's AR object id on the main
 * thread, then marks the action done.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class UiShowPhotoFrameAction(val node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {

    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            // If no handler is set, nothing is shown but the action still completes.
            SceneFormContext.sharedInstance.uiShowPhotoFrame?.invoke( node.arObject.id)
            done()
        }
    }

}
