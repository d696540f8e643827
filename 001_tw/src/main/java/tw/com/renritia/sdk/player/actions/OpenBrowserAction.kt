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
    // A null url returns before anything is launched.
    val url = action.url() ?: return
    actionScope.launch(Dispatchers.Main) {
      val context = target().context
      // Without a context no dialog is shown, but done() still runs.
      if (context != null) {
        val dialog = WebViewBottomDialog(context, url)
        dialog.show()
      }

      done()
    }
  }
}
