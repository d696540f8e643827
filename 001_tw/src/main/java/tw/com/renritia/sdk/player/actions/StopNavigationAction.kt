/*
 * Stops navigation through Navigator on the main thread, then calls done() in the same coroutine
 * once stop returns.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.feature.Navigator
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class StopNavigationAction(
	val node: ArBaseNode, action: ArActionModel
) : BaseAction(node, action) {

	override suspend fun execute() {
		actionScope.launch(Dispatchers.Main) {
			Navigator.stop()
			done()
		}
	}
}
