/*
 * Gson-mapped, Serializable bag of optional action settings. @SerializedName maps snake_case keys
 * such as up_time, stay_time and img_url onto camelCase fields, while the message lists use their
 * keys as named.
 */
package tw.com.renritia.sdk.player.model.arObject.legacy

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class ActionFields (
    var url: String? = null,
    var time: Float? = null,
    var translating: Float? = null,
    @SerializedName("up_time") var upTime: Float? = null,
    @SerializedName("stay_time") var stayTime: Float? = null,
    @SerializedName("fadeout_time") var fadeOutTime: Float? = null,
    @SerializedName("repeat_forever") var repeatForever: Boolean? = null,
    var tw_messages: ArrayList<String>? = null,
    var en_messages: ArrayList<String>? = null,
    var ja_messages: ArrayList<String>? = null,
    var ko_messages: ArrayList<String>? = null,
    var content: String? = null,
    @SerializedName("img_url") var imgUrl: String? = null,
    @SerializedName("video_url") var videoUrl: String? = null,
    var scroll: Boolean? = null
) : Serializable
