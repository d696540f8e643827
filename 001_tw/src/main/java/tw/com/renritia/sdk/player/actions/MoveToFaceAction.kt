/*
 * Moves the node to a point a set distance in front of the camera and can then return it. A
 * temporary child node is attached to the camera to find that point in world space, and the point
 * is then converted into the player origin's local space. The node's moveToFace builds the
 * animation from that point and the action's settings, which fall back to defaults when absent,
 * and done() is called when the animation ends.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.LiGPlayer
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class MoveToFaceAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {

    override suspend fun execute() {

        // Defaults apply to every unset field: 2 seconds of travel, 1 unit in front of the camera,
        // no return, a 5 second wait, and no turning toward the viewer.
        val time = action.time() ?: 2.0f
        val translating = action.faceTranslating() ?: 1.0f
        val isReturn = action.faceIsReturn() ?: false
        val waitTime = action.faceWaitTime() ?: 5.0f
        val rotateToMe = action.faceRotateToMe() ?: false


        // The work is launched on the main dispatcher so that scene nodes are read and changed on
        // the UI thread.
        MainScope().launch{
            // Helper node placed in front of the camera to find the destination point
            val calculateNode = Node()
            // Sceneform's camera looks along its local -Z axis, so a translating value of 1.0 puts
            // the helper node one unit straight ahead of the lens.
            calculateNode.localPosition = Vector3(0.0f, 0.0f, -translating)

            var camera: Camera? = null

            // When the node has no scene, camera stays null and the helper is never attached, so
            // its world position is just its own local offset.
            camera = target().scene?.camera
            camera?.addChild(calculateNode)


            val driverToFront =
                LiGPlayer.context.origin
                    .worldToLocalPoint(calculateNode.worldPosition)
            // The move is built and started only when the origin returns a point.
            if(driverToFront!=null){

                val driverMoveTo =
                    target().moveToFace(
                        driverToFront, isReturn, rotateToMe, time, waitTime
                    )

                driverMoveTo.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        actionScope.launch {
                            done()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })

                runInMainThread({
                    driverMoveTo.start()
                },false)
            }

            // The helper is detached once the point has been read; the animator already holds that
            // point, so it does not need the helper while it runs.
            camera?.removeChild(calculateNode)

        }

    }
}
