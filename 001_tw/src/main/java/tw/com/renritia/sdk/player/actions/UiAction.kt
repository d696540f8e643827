/*
 * Forwards the action's name to the shared scene context's UI listener on the main thread, then
 * marks the action done.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class UiAction(node: ArBaseNode, action: ArActionModel) :
    BaseAction(node, action) {

    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            // A null name is passed on as an empty string.
            val name = action.name() ?: ""
            SceneFormContext.sharedInstance.uiActionListener?.invoke(name)
            done()
        }
    }
}
