/*
 * Opens the action's url in a bottom web-view dialog on the main thread, using the target node's
 * context, then calls done().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.WebViewBottomDialog
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

internal class OpenBrowserAction(node: ArBaseNode, action: ArActionModel) : BaseAction(node, action) {
  override suspend fun execute() {
    val url = action.url()
    actionScope.launch(Dispatchers.Main) {
      val context = target().context
      // Without a url or a context no dialog is shown, but done() still runs.
      if (context != null && url != null) {
        val dialog = WebViewBottomDialog(context, url)
        dialog.show()
      }

      done()
    }
  }
}
