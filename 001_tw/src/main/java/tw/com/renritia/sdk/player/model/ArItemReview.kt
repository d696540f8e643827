/*
 * Describes one rated review; Gson maps the snake_case author and photo keys onto camel-case
 * properties.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * type is untyped and nullable and defaults to null when Kotlin code omits it; every other field
 * must be passed.
 */
data class ArItemReview(var rating: Float,
                        var type: Any? = null,
                        @SerializedName("author_name") var authorName: String,
                        @SerializedName("author_url") var authorUrl: String,
                        var text: String,
                        var time: Long,
                        @SerializedName("profile_photo_url") var profilePhotoUrl: String) : Serializable
