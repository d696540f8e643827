/*
 * Sets a model node's frame range and fps, then toggles its playback on the main thread and calls
 * done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArModelNode

internal class PlayAnimationAction(node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {
  override suspend fun execute() {

    (target() as? ArModelNode)?.setFrame(action.startFrame(), action.endFrame(), action.fps())

    actionScope.launch(Dispatchers.Main) {
      (target() as? ArModelNode)?.playPause()
      done()
    }
  }
}
