/*
 * Holds one adaptation record whose fields are all nullable; Serializable lets instances go
 * through Java object serialization.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class AdaptationResponse(var id: Int?, var brand: String?,var model: String?, var date: String?, var adapted: String?,
                              var created_at: String?, var updated_at: String?, var message: String?) : Serializable
