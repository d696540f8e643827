/*
 * Serializable credential record with optional extra string pairs; every field defaults to null.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class Credential(
    var type: String? = null,
    var url: String? = null,
    var id: String? = null,
    var pwd: String? = null,
    var additionals: Map<String, String>? = null
) : Serializable
