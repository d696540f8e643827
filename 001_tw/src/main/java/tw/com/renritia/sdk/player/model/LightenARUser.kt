/*
 * Holds a user's coin count and voucher list, both null by default.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class LightenARUser(
    var coins: Int? = null,
    var vouchers: List<Voucher>? = null
) : Serializable
