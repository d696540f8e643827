/*
 * Toggles play and pause of a video target node on the main thread, then calls done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArVideoNode

internal class PlayVideoAction(node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {
  override suspend fun execute() {
    (target() as? ArVideoNode)?.also {
      actionScope.launch(Dispatchers.Main) {
        it.videoPlayPause()
        done()
      }
    } ?: actionScope.launch { done() }
  }
}
