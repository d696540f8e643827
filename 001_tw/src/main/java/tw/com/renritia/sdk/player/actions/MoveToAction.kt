/*
 * Moves the node toward another node that is looked up by id, stopping short of it by the action's
 * offset, and it reports completion as soon as the move animation starts. Distances are worked out
 * from local positions, and the move from the node to the resulting point is handed to moveBy with
 * the action's duration.
 */
package tw.com.renritia.sdk.player.actions

import com.google.ar.sceneform.math.Vector3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.LiGPlayer
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class MoveToAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {

        val targetId = action.target()

        // If no node has this id, the action only reports done(), before building any animation.
        val targetNode = LiGPlayer.context.findLiGNode(targetId) ?: run { actionScope.launch { done() }; return }

        val offset = action.offset()
        val duration = action.duration()
        val targetVector = targetNode.localPosition
        val roleVector = target().localPosition

        var differenceVector = Vector3.subtract(roleVector, targetVector)

        // Example: if the role is at (0,0,0), the target is at (4,0,0) and offset is 1, then the
        // length is 4 and x = 4 - 1*(4-0)/4 = 3, so the node stops one unit before the target.
        val differenceVectorLength = differenceVector.length()

        // Point on the line towards the target node, stopping `offset` short of it
        val movingVector = Vector3(
            targetVector.x - offset * (targetVector.x - roleVector.x) / differenceVectorLength,
            targetVector.y - offset * (targetVector.y - roleVector.y) / differenceVectorLength,
            targetVector.z - offset * (targetVector.z - roleVector.z) / differenceVectorLength
        )

        val animator = target().moveBy(Vector3.subtract(movingVector, roleVector), duration)

        // done() runs right after start() and does not wait for the animation to end, so the next
        // action can begin while this node is still moving.
        actionScope.launch(Dispatchers.Main) {
            animator.start()
            done()
        }

    }

}
