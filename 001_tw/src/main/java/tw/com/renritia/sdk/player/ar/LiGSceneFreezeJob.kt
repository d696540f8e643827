/*
 * Each invocation discards the context's previous node map and installs a fresh mutable one from
 * the scene.
 */
package tw.com.renritia.sdk.player.ar

/**
 * Rebuilds the node map of the scene form context from the scene's AR objects, keyed by object id.
 *
 * @see SceneFormContext
 * @see LiGScene
 */
class LiGSceneFreezeJob(private val sceneContext: SceneFormContext, private val scene: LiGScene) {
    operator fun invoke() {
        // When ids repeat, associate keeps the node of the last object with that id.
        sceneContext.ligNodeMap = scene.arObjects.associate { it.id to it.node }.toMutableMap()
    }
}
