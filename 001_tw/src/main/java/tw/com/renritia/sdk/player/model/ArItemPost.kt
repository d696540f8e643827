/*
 * Describes a post with its photos, filled by Gson from JSON, where the post_date key maps onto
 * postDate.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * ArItemPhoto is Serializable too, so a post serializes together with its photo list.
 */
data class ArItemPost(var id: Int,
                      var title: String,
                      var content: String,
                      var source: String,
                      var url: String,
                      var photos: ArrayList<ArItemPhoto>,
                      @SerializedName("post_date") var postDate: String) : Serializable
