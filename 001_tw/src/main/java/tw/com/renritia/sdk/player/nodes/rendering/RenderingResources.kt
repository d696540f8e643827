/*
 * Names the material sources LiGMaterialFactory builds from: the colored and textured, opaque and
 * transparent materials in double- and single-sided form, and the occlusion material. Each is a
 * raw resource of this library.
 */
package tw.com.renritia.sdk.player.nodes.rendering

import android.content.Context
import tw.com.renritia.sdk.player.R

object RenderingResources {
    enum class Resource {
        OPAQUE_COLORED_MATERIAL,
        OPAQUE_COLORED_SINGLE_SIDED_MATERIAL,
        TRANSPARENT_COLORED_MATERIAL,
        TRANSPARENT_COLORED_SINGLE_SIDED_MATERIAL,
        OPAQUE_TEXTURED_MATERIAL,
        OPAQUE_TEXTURED_SINGLE_SIDED_MATERIAL,
        TRANSPARENT_TEXTURED_MATERIAL,
        TRANSPARENT_TEXTURED_SINGLE_SIDED_MATERIAL,
        OCCLUSION_MATERIAL
    }

    /**
     * The raw resource id of the material source, for Material.builder().setSource(context, id).
     */
    fun GetSceneformResource(context: Context, resource: Resource): Int {
        return when (resource) {
            Resource.OPAQUE_COLORED_MATERIAL -> R.raw.sceneform_opaque_colored_material
            Resource.OPAQUE_COLORED_SINGLE_SIDED_MATERIAL -> R.raw.sceneform_opaque_colored_single_sided_material
            Resource.TRANSPARENT_COLORED_MATERIAL -> R.raw.sceneform_transparent_colored_material
            Resource.TRANSPARENT_COLORED_SINGLE_SIDED_MATERIAL -> R.raw.sceneform_transparent_colored_single_sided_material
            Resource.OPAQUE_TEXTURED_MATERIAL -> R.raw.sceneform_opaque_textured_material
            Resource.OPAQUE_TEXTURED_SINGLE_SIDED_MATERIAL -> R.raw.sceneform_opaque_textured_single_sided_material
            Resource.TRANSPARENT_TEXTURED_MATERIAL -> R.raw.sceneform_transparent_textured_material
            Resource.TRANSPARENT_TEXTURED_SINGLE_SIDED_MATERIAL -> R.raw.sceneform_transparent_textured_single_sided_material
            Resource.OCCLUSION_MATERIAL -> R.raw.sceneform_occlusion_material
        }
    }
}
