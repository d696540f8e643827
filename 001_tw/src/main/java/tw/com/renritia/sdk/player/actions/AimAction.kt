/*
 * Turns the node toward another node or the camera. On the main thread it resolves the target's
 * world position, sets the node's look direction and then calls done().
 */
package tw.com.renritia.sdk.player.actions

import com.google.ar.sceneform.math.Vector3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.LiGPlayer
import tw.com.renritia.sdk.player.extension.translation
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class AimAction(node: ArBaseNode, action: ArActionModel) :
    BaseAction(node, action) {
    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            val targetObjectId = action.target()
            // A target id of 0 means aiming at the camera
            val targetPosition = if (targetObjectId == 0)
                // Null when the scene view, frame or camera is absent.
                LiGPlayer.context.sceneView?.arFrame?.camera?.pose?.translation()
            else LiGPlayer.context.findLiGNode(targetObjectId)?.worldPosition

            if (targetPosition == null) {
                done()
                return@launch
            }

            // The direction is node position minus target position: a node at (0,0,0) and a target
            // at (0,0,-2) give (0,0,2).
            target().setLookDirection(
                Vector3.subtract(
                    target().worldPosition,
                    targetPosition
                )
            )
            done()
        }
    }
}
