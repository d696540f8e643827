/*
 * Gson maps the JSON keys img_url and img_content onto these nullable fields.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Image(
    @SerializedName("img_url")
    var imgUrl: String?,
    @SerializedName("img_content")
    var imgContent: String?
): Serializable
