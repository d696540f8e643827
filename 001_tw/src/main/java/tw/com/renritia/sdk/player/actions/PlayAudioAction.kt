/*
 * Plays the audio at the action's url through the target node on the main thread, then calls
 * done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class PlayAudioAction(node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {
  override suspend fun execute() {
    actionScope.launch(Dispatchers.Main) {
      // A null url skips playback, but done() is still called.
      action.url()?.let {
        target().playAudio(it)
      }
      done()
    }
  }
}
