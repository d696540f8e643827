/*
 * Pairs a nullable action id with nullable values, and is Serializable.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

import java.io.Serializable

data class ArAction (
    var id: Int? = null,
    var values: ArActionValues? = null,
): Serializable
