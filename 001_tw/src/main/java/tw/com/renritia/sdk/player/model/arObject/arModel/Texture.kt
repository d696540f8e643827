/*
 * Gson-mapped, Serializable texture record; the JSON key content_type fills contentType, and
 * absent keys leave fields null.
 */
package tw.com.renritia.sdk.player.model.arObject.arModel

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class Texture (
    var id: String? = null,
    var url: String? = null,
    @SerializedName("content_type") var contentType: String? = null,
    var photos: ArrayList<String>? = null
) : Serializable
