/*
 * Installed by SceneFormContext.load as the scene's onSceneLoaded. Once attach has built the nodes,
 * it fills the context's node map through LiGSceneFreezeJob and then fires the app's onSceneLoaded.
 */
package tw.com.renritia.sdk.player.ar

class SceneLoadedCallback(private val sceneContext: SceneFormContext) : (LiGScene) -> Unit {
    override fun invoke(scene: LiGScene) {
        LiGSceneFreezeJob(sceneContext, scene)()
        sceneContext.onSceneLoaded?.invoke()
    }
}
