/*
 * Forwards the target node and the action to the shared action listener on the main thread, then
 * calls done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class NonLiGAction(node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {
  override suspend fun execute() {
    actionScope.launch(Dispatchers.Main) {
      // With no listener set, nothing is invoked, but done() still runs.
      SceneFormContext.sharedInstance.actionListener?.invoke(target(), action)
      done()
    }
  }
}
