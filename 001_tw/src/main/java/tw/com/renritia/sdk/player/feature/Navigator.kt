/*
 * Navigator is a singleton that guides the user along a route on a loaded map. loadMap builds a
 * PathFinder, and start looks up a named mark, adds a target node under rootNode and an arrow
 * under the camera, then polls every 300 ms on the main scope. Each pass routes from the camera's
 * position relative to rootNode, moves the target to the first waypoint, reports progress through
 * onPositionChanged and aims both nodes. rootNode, camera and a map must be set before start; stop
 * ends the loop, after which both nodes are removed and released.
 */
package tw.com.renritia.sdk.player.feature

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.extension.PathFinder
import tw.com.renritia.sdk.player.extension.calculateTotalDistance
import tw.com.renritia.sdk.player.extension.subtractIgnoreY
import tw.com.renritia.sdk.player.model.Navigation
import tw.com.renritia.sdk.player.nodes.ArrowNode
import tw.com.renritia.sdk.player.nodes.NextTargetNode

object Navigator {
  var rootNode: Node? = null
  var camera: Camera? = null
  private var map: Navigation? = null
  private var pathFinder: PathFinder? = null
  /**
   * The running loop's own token, compared by each loop on every pass, so stop (which clears it)
   * or a new start ends any earlier loop.
   */
  private var active: Any? = null

  /**
   * Receives the total remaining route distance and whether the final waypoint is within 1 unit.
   */
  var onPositionChanged: ((distance: Float, arrived: Boolean) -> Unit)? = null

  fun loadMap(map: Navigation) {
    Navigator.map = map
    pathFinder = PathFinder().apply { load(map) }
  }

  @OptIn(markerClass = [UnstableApi::class])
  fun start(context: Context, name: String) {
    // start returns silently if no mark has this name or if any of map, camera, pathFinder or
    // rootNode is null.
    val destination = map?.marks?.firstOrNull { it.name == name } ?: return
    val camera = camera ?: return
    val pathFinder = pathFinder ?: return
    val rootNode = rootNode ?: return

    val nextDestNode = NextTargetNode(context).apply {
      addLight(Vector3(0.0f, 0.3f, 0.2f))
    }
    rootNode.addChild(nextDestNode)
    val run = Any().also { active = it }

    MainScope().launch {
      val arrowNode = ArrowNode(context)
      camera.addChild(arrowNode)

      while (active === run) {
        var nowDirectLocation = Vector3()
        // Without a camera the pass still waits its 300 ms before the next one.
        val cameraPosition = this@Navigator.camera?.worldPosition ?: run { delay(300); continue }
        val nextDestPosition = nextDestNode.worldPosition ?: continue

        // The camera position is offset by rootNode's world position, so the route is computed in
        // rootNode's frame.
        val items = pathFinder.buildRoute(
          Vector3.subtract(cameraPosition, rootNode.worldPosition ?: continue),
          destination.name
        )

        if (items != null) {
          // A single remaining item means the next waypoint is the destination itself.
          val isFinal = items.size == 1
          val newPosition = items.first().position
          if (nowDirectLocation != newPosition) {
            nextDestNode.reposition(isFinal, newPosition)
            nowDirectLocation = newPosition
          }

          val diff = Vector3.subtract(camera.worldPosition, rootNode.worldPosition)
          val distance = items.map { it.position }.calculateTotalDistance(diff)
          val nextTargetDistance = subtractIgnoreY(newPosition, diff).length()
          // For example, if subtractIgnoreY yields (0.6, 0, 0.8), the length is 1.0, which is not
          // below 1.0, so the user has not yet arrived.
          val arrived = (isFinal && nextTargetDistance < 1.0f)
          // stop only clears the token, so this pass still reports and aims; cleanup runs once the
          // loop sees the cleared token.
          if (arrived) stop()
          onPositionChanged?.invoke(distance, arrived)

          val nextDestDiffDirection = Vector3.subtract(nextDestPosition, cameraPosition)
          arrowNode.setLookDirection(nextDestDiffDirection, Vector3.up())

          nextDestNode.worldPosition = nextDestNode.worldPosition.apply { y = cameraPosition.y }
          if (isFinal) {
            // At the destination the target gets a zero look direction; otherwise it faces along
            // the vector from the camera to the target.
            nextDestNode.setLookDirection(Vector3(), Vector3.up())
          } else {
            val toCamera = Vector3.subtract(nextDestNode.worldPosition, camera.worldPosition)
            nextDestNode.setLookDirection(toCamera, Vector3.up())
          }
        }

        delay(300)
      }

      // Release the next-target node
      nextDestNode.setEnabled(false)
      rootNode.removeChild(nextDestNode)
      nextDestNode.release()
      // Release the arrow.
      arrowNode.setEnabled(false)
      camera.removeChild(arrowNode)
      arrowNode.release()
    }
  }

  fun stop() {
    active = null
  }
}
