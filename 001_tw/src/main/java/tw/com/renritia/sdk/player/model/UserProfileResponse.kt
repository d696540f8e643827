/*
 * Serializable response wrapper whose user field stays null unless a LightenARUser is set.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class UserProfileResponse (
    var user: LightenARUser? = null
) : Serializable
