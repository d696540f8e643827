/*
 * Serializable shop record; SerializedName maps the snake_case JSON keys user_ratings_total,
 * is_open and main_category to camelCase fields for Gson.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ShopInfo (
    var id: Int ?,
    var name: String? = null,
    var rating: Double,
    var address: String? = null,
    var tel: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    @SerializedName("user_ratings_total")
    var userRatingsTotal: Int,
    @SerializedName("is_open")
    var isOpen: Boolean ? = null,
    var category: Int = -1,
    @SerializedName("main_category")
    var mainCategory: Int = -1,
    var reviews: ArrayList<ArItemReview> ? = null,
    var photos: ArrayList<ArItemPhoto> ? = null
) : Serializable
