/*
 * Serializable data holder wrapping a list of ArScenes in its scenes field.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class Scenes (
    var scenes: List<ArScenes>
) : Serializable
