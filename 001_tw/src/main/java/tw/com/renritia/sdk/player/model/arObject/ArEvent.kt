/*
 * Groups an AR event's id, its list of actions and its trigger values; any of them may be null.
 */
package tw.com.renritia.sdk.player.model.arObject

import java.io.Serializable
import java.util.ArrayList

import tw.com.renritia.sdk.player.model.arObject.arEvents.ArAction

data class ArEvent(
    var id: Int? = null,
    var actions: ArrayList<ArAction>? = null,
    var values: ArEventValues? = null
) : Serializable
