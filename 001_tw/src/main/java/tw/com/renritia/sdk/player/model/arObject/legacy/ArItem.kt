/*
 * Holds one AR item as a serializable record for Gson, with every field nullable and defaulting to
 * null, so JSON keys that are absent stay null.
 */
package tw.com.renritia.sdk.player.model.arObject.legacy

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import tw.com.renritia.sdk.player.model.ArItemPhoto
import tw.com.renritia.sdk.player.model.ArItemPost
import tw.com.renritia.sdk.player.model.ArItemReview

data class ArItem(
    var type: Int? = null,
    var name: String? = null,
    var rating: Double? = null,
    var address: String? = null,
    var tel: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    @SerializedName("user_ratings_total") var userRatingsTotal: Int? = null,
    @SerializedName("is_open") var isOpen: Boolean? = null,
    var category: Int? = null,
    @SerializedName("main_category") var mainCategory: Int? = null,
    var reviews: ArrayList<ArItemReview>? = null,
    var photos: ArrayList<ArItemPhoto>? = null,
    var posts: ArrayList<ArItemPost>? = null,
) : Serializable {
    /**
     * Names the integer codes that the type field holds as a raw Int; for example, CYLINDER
     * carries 3 in value.
     */
    enum class Type(var value: Int) {
        SHOP(1),

        PUBLIC_SERVICE(2),

        CYLINDER(3),
    }
}
