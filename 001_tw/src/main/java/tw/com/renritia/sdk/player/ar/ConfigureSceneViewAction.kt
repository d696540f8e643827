/*
 * Applied by configureSceneView to each object of the current scene. An object whose node is
 * already built (found in the shared context's node map) is shown in the newly configured view:
 * the origin that holds the scene's nodes joins that view's scene if it is not there yet. Objects
 * not built yet are placed by LiGScene.attach.
 */
package tw.com.renritia.sdk.player.ar

import com.google.ar.sceneform.ArSceneView
import tw.com.renritia.sdk.player.model.ArObjectModel

class ConfigureSceneViewAction(private val view: ArSceneView) : (ArObjectModel) -> Unit {
    override fun invoke(arObject: ArObjectModel) {
        val sceneContext = SceneFormContext.sharedInstance
        if (sceneContext.findLiGNode(arObject.id) != null && sceneContext.origin.scene != view.scene) {
            view.scene.addChild(sceneContext.origin)
        }
    }
}
