/*
 * Describes one AR model by its type, its fields and its textures. A separate Android texture is
 * read from the android_texture key. fields is never null, while event is an optional number.
 */
package tw.com.renritia.sdk.player.model.arObject

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import tw.com.renritia.sdk.player.model.arObject.arModel.ModelFields
import tw.com.renritia.sdk.player.model.arObject.arModel.Texture

data class ArModel(
        var type: Int = 0,
        var fields: ModelFields = ModelFields(),
        var texture: Texture? = null,

        @SerializedName("android_texture")
        var androidTexture: Texture? = null,

        var event: Int? = null
        ) : Serializable
