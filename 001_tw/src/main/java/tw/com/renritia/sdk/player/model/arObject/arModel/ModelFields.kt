/*
 * Holds the settings of one AR model as Gson decodes them from JSON, with one nullable property
 * per key, so a missing key stays null unless the property has a default. Snake_case JSON keys map
 * through SerializedName, while width, height, radius, color, fps and speed match their own
 * property names. Besides plain storage, two helpers turn the stored color lists into a Sceneform
 * rendering color and an Android color int. Implementing Serializable lets the whole object go
 * through Java serialization.
 */
package tw.com.renritia.sdk.player.model.arObject.arModel

import com.google.ar.sceneform.rendering.Color
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor for the JVM. Gson
 * uses that constructor, which is why visibleDistance comes out as 10 and isSizeScaleLock and
 * multiplyIsZeroY come out as false when their keys are missing from the JSON.
 */
data class ModelFields(
    @SerializedName("resource_url")
    var resourceUrl: String? = null,
    @SerializedName("interval")
    var interval: Double? = null,
    @SerializedName("direction")
    var direction: Int? = null,
    @SerializedName("farmland_id")
    var farmlandId: String? = null,
    @SerializedName("cred")
    var cred: String? = null,
    @SerializedName("face_me")
    var faceMe: Boolean? = null,
    @SerializedName("is_ignore")
    var isIgnore: Boolean? = null,
    @SerializedName("is_hidden")
    var isHidden: Boolean? = null,
    @SerializedName("is_double_sided")
    var isDoubleSided: Boolean? = null,
    var width: Float? = null,
    var height: Float? = null,
    var radius: Float? = null,
    @SerializedName("is_size_scale_lock")
    var isSizeScaleLock: Boolean? = false,
    @SerializedName("animation_speed")
    var animationSpeed: Float? = null,
    @SerializedName("start_frame")
    var startFrame: Float? = null,
    @SerializedName("end_frame")
    var endFrame: Float? = null,
    var fps: Float? = null,
    @SerializedName("multiply_number")
    var multiplyNumber: Int? = null,
    @SerializedName("multiply_radius")
    var multiplyRadius: Float? = null,
    @SerializedName("multiply_range")
    var multiplyRange: Float? = null,
    @SerializedName("multiply_is_zero_y")
    var multiplyIsZeroY: Boolean? = false,
    @SerializedName("hue_angle")
    var hueAngle: Float? = null,
    @SerializedName("hue_range")
    var hueRange: Float? = null,
    @SerializedName("saturation")
    var saturation: Float? = null,
    @SerializedName("is_play")
    var isPlay: Boolean? = null,
    @SerializedName("is_loop_play")
    var isLoopPlay: Boolean? = null,
    @SerializedName("is_allow_pinch")
    var isAllowPinch: Boolean? = null,
    @SerializedName("is_allow_rotate")
    var isAllowRotate: Boolean? = null,
    @SerializedName("preview_url")
    var previewUrl: String? = null,
    @SerializedName("streaming_source_url")
    var streamingSourceUrl: String? = null,
    @SerializedName("light_intensity")
    var lightIntensity: Float? = null,
    var color: ArrayList<Float>? = null,
    @SerializedName("floor_count")
    var floorCount: Int? = null,
    @SerializedName("floor_height")
    var floorHeight: Float? = null,
    @SerializedName("floor_gap")
    var floorGap: Float? = null,
    @SerializedName("face_width")
    var faceWidth: Float? = null,
    @SerializedName("face_count")
    var faceCount: Int? = null,
    @SerializedName("face_gap")
    var faceGap: Float? = null,
    var speed: Float? = null,
    @SerializedName("floor_angles")
    var floorAngles: ArrayList<Float>? = null,
    @SerializedName("face_gap_list")
    var faceGapList: ArrayList<Float>? = null,
    @SerializedName("particle_birth_rate")
    var particleBirthRate: Float? = null,
    @SerializedName("particle_birth_rate_variation")
    var particleBirthRateVariation: Float? = null,
    @SerializedName("particle_life_span")
    var particleLifeSpan: Float? = null,
    @SerializedName("particle_life_span_variation")
    var particleLifeSpanVariation: Float? = null,
    @SerializedName("particle_velocity")
    var particleVelocity: Float? = null,
    @SerializedName("particle_velocity_variation")
    var particleVelocityVariation: Float? = null,
    @SerializedName("icon_url")
    var iconUrl: String? = null,
    @SerializedName("en_name")
    var enName: String? = null,
    @SerializedName("ja_name")
    var jaName: String? = null,
    @SerializedName("ko_name")
    var koName: String? = null,
    @SerializedName("tw_name")
    var twName: String? = null,
    @SerializedName("th_name")
    var thName: String? = null,
    @SerializedName("text_color")
    var textColor: ArrayList<Int>? = null,
    @SerializedName("visible_distance")
    var visibleDistance: Float = 10f,
    @SerializedName("is_occlusion")
    var isOcclusion: Boolean? = null
) : Serializable {

    // Builds a rendering color from the first three (r, g, b) entries of color.
    fun renderingColor(): Color? {
        // A null or empty list gives null. A non-empty list must hold at least three entries, or
        // the indexing below throws. Any entries after the third, such as a fourth alpha value,
        // are ignored.
        if (color.isNullOrEmpty()) return null
        // The !! operators are needed because color is a mutable property, so the compiler cannot
        // smart-cast it to non-null after the check above.
        return Color(color!![0], color!![1], color!![2])
    }

    // Packs the first three (r, g, b) entries of textColor into an Android color int.
    fun textColorInt(): Int? {
        // The same rule applies here: a null or empty textColor gives null, and a non-empty list
        // needs at least three entries.
        if (textColor.isNullOrEmpty()) return null
        // Color.rgb expects each channel in the range 0 to 255 and always makes the result fully
        // opaque. For example, [255, 128, 0] becomes 0xFFFF8000.
        return android.graphics.Color.rgb(
            textColor!![0],
            textColor!![1],
            textColor!![2]
        )
    }
}
