/*
 * Vibrates the action's target in the action's vibrate style on the main thread.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class VibrateAction(node: ArBaseNode, action: ArActionModel) :
    BaseAction(node, action) {

    override suspend fun execute() {
        // The launch returns at once, so completion is signalled by done(), not by execute
        // returning.
        actionScope.launch(Dispatchers.Main) {
            target().vibrate(action.vibrateStyle())
            done()
        }
    }
}
