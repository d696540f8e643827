/*
 * Detaches the target node by clearing its parent, in a coroutine on the main thread, then calls
 * done() in that same coroutine.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class RemoveAction(node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {
  override suspend fun execute() {
    actionScope.launch(Dispatchers.Main) {
      target().parent = null
      done()
    }
  }
}
