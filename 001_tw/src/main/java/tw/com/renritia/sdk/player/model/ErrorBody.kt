/*
 * Serializable error details; every field is nullable, including the network-error flag.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class ErrorBody(
    var errors: String? = null,
    var errors_message: String? = null,
    var error_code: Int? = null,
    var is_network_error: Boolean? = null
) : Serializable
