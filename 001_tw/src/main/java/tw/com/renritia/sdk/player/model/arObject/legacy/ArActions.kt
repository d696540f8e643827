/*
 * Pairs an integer id with its ActionFields and implements Serializable for Java serialization.
 */
package tw.com.renritia.sdk.player.model.arObject.legacy

import java.io.Serializable

data class ArActions(
    var id: Int,
    var fields: ActionFields
) : Serializable
