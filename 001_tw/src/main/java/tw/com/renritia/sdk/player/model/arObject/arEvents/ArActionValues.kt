/*
 * Holds the parameters of an AR event action as one flat record that is filled from JSON, with
 * each group of fields (sprite, circle move, dialogue, review, panorama, game and so on) used by a
 * different kind of action. Every property is nullable and defaults to null, so a payload for one
 * action kind fills only its own keys and leaves the rest null. @SerializedName maps the
 * snake_case JSON keys to the Kotlin property names, and unannotated properties use their own
 * names as keys. Readers must null-check each value they need.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList
import tw.com.renritia.sdk.player.model.ArItemPhoto
import tw.com.renritia.sdk.player.model.ArItemReview

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor on the JVM, so a deserializer that uses it starts from all nulls instead of failing
 * on absent keys. Some JSON keys differ from their property names: "status" fills gameStatus,
 * "animation_speed" fills animateSpeed, and "background_img_url" and "foreground_img_url" fill
 * background and foreground. Both "obj_id" and "object_id" exist and fill separate fields, objId
 * and objectId. As a data class, equals and hashCode compare every field, including the contents
 * of the lists. Serializable means Java serialization of an instance works only if every non-null
 * list element type is also Serializable.
 */
data class ArActionValues(
    var time: Float? = null,
    @SerializedName("delay_time")
    var delayTime: Float? = null,
    @SerializedName("direction_x")
    var directionX: Float? = null,
    @SerializedName("direction_y")
    var directionY: Float? = null,
    @SerializedName("direction_z")
    var directionZ: Float? = null,
    var transparency: Float? = null,
    @SerializedName("obj_id")
    var objId: Int? = null,
    var url: String? = null,
    @SerializedName("animation_speed")
    var animateSpeed: Float? = null,
    //sprite
    @SerializedName("start_frame")
    var startFrame: Float? = null,
    @SerializedName("end_frame")
    var endFrame: Float? = null,
    var fps: Float? = null,
    @SerializedName("repeat_count")
    var repeatCount: Float? = null,
    var width: Float? = null,
    var height: Float? = null,
    //rotation
    @SerializedName("move_action_time")
    var moveActionTime: Float? = null,
    @SerializedName("rotate_action_time")
    var rotateActionTime: Float? = null,
    //circle move
    var radius: Float? = null,
    @SerializedName("start_angle")
    var startAngle: Float? = null,
    @SerializedName("end_angle")
    var endAngle: Float? = null,
    @SerializedName("face_translating")
    var faceTranslating: Float? = null,
    @SerializedName("face_is_return")
    var faceIsReturn: Boolean? = null,
    @SerializedName("face_wait_time")
    var faceWaitTime: Float? = null,
    @SerializedName("face_rotate_to_me")
    var faceRotateToMe: Boolean? = null,
    //dialogue
    @SerializedName("back_ground_img")
    var backgroundImg: String? = null,
    var content: String? = null,
    @SerializedName("disappear_time")
    var disappearTime: Float? = null,
    //transform animation
    var scale: Float?=null,
    @SerializedName("curve_scale")
    var curveScale: Float?=null,
    //impact feedback
    var clockwise:Boolean? = null,
    @SerializedName("impact_feedback_style")
    var impactFeedbackStyle: Int? = null,

    //carousel
    var group: Int? = null,
    var urls: ArrayList<String>? = null,

    @SerializedName("background_img_url")
    var background: String? = null,
    @SerializedName("foreground_img_url")
    var foreground: String? = null,

    var image: ArrayList<Image>? = null,
    @SerializedName("video_url")
    var videoUrl: String? = null,
    var scroll: Boolean? = null,
    @SerializedName("img_url")
    var imgUrl: String? = null,
    @SerializedName("repeat_forever")
    var repeatForever: Boolean? = null,
    //ad base
    @SerializedName("object_id")
    var objectId: Int? = null,
    //review
    var rating: Double? = null,
    var address: String? = null,
    var tel: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    @SerializedName("user_ratings_total")
    var userRatingsTotal: Int? = null,
    @SerializedName("is_open")
    var isOpen: Boolean? = null,
    var category: Int? = null,
    @SerializedName("main_category")
    var mainCategory: Int? = null,
    @SerializedName("en_reviews")
    var enReviews: ArrayList<ArItemReview>? = null,
    @SerializedName("ja_reviews")
    var jaReviews: ArrayList<ArItemReview>? = null,
    @SerializedName("ko_reviews")
    var koReviews: ArrayList<ArItemReview>? = null,
    @SerializedName("tw_reviews")
    var twReviews: ArrayList<ArItemReview>? = null,
    @SerializedName("th_reviews")
    var thReviews: ArrayList<ArItemReview>? = null,
    var photos:ArrayList<ArItemPhoto>?=null,
    //promotion
    @SerializedName("voucher_type")
    var voucherType:Int?=null,
    @SerializedName("coin_type")
    var coinType:Int?=null,
    var periods:String?=null,
    //scanner
    var name: String? = null, //scan content
    //moving loop
    var target: Int? = null,
    var offset: Float? = null, //offset time You can specify a different start time for the moving loop
    var duration: Float? = null, //The total time that progresses long
    @SerializedName("info_url")
    var infoUrl: String? = null,
    // panorama
    @SerializedName("panorama_url")
    var panoramaUrl: String? = null,
    @SerializedName("scene_id")
    var sceneId: Int? = null,
    @SerializedName("reposition_to_camera")
    var repositionToCamera: Boolean? = null,

    // recommendation
    @SerializedName("prompt_id")
    var promptId: Int? = null,
    @SerializedName("recommendation_obj_id")
    var recommendationObjId: Int? = null,
    @SerializedName("destination")
    var destination: String? = null,
    //game open url
    @SerializedName("game_id")
    var gameId: Int? = null,
    @SerializedName("game_name")
    var gameName: String? = null,
    @SerializedName("game_type")
    var gameType: String? = null,
    @SerializedName("status")
    var gameStatus: String? = null,
    //game ranking
    @SerializedName("value")
    var value: Int? = null,
): Serializable
