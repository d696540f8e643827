/*
 * Status and token pair, marked Serializable so Java serialization can carry it.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class RegisterUserResponse(

        var status: String,
        var token: String

): Serializable
