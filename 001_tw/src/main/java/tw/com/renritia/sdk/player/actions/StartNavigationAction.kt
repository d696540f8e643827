/*
 * Hands the action's destination and the node's context to Navigator.start on the main thread,
 * then marks the action finished.
 */
package tw.com.renritia.sdk.player.actions

import androidx.annotation.OptIn
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.feature.Navigator
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class StartNavigationAction(
	val node: ArBaseNode, action: ArActionModel
) : BaseAction(node, action) {

	@OptIn(UnstableApi::class)
	override suspend fun execute() {
		actionScope.launch(Dispatchers.Main) {
			Log.e(StartNavigationAction::class.java.simpleName, "destination : ${action.destination()}")
			Log.e(StartNavigationAction::class.java.simpleName, "context : ${node.context}")
			// If either the context or the destination is null, navigation is skipped, but done()
			// below still runs, so the action always completes.
			node.context?.let { context ->
				action.destination()?.let {
					Navigator.start(context, it)
				}
			}
			done()
		}
	}

}
