/*
 * Passes the action's info and panorama urls to the shared panorama listener on the main thread,
 * then calls done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class PanoramaAction(node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {
  override suspend fun execute() {
    actionScope.launch(Dispatchers.Main) {
      // Missing urls become empty strings, so the listener always gets two non-null values.
      val url = action.panoramaUrl() ?: ""
      val infoUrl = action.infoUrl() ?: ""
      // Argument order is info url first, panorama url second.
      SceneFormContext.sharedInstance.panoramaActionListener?.invoke(infoUrl, url)

      done()
    }
  }
}
