/*
 * Builds Sceneform materials asynchronously from bundled material sources, picking a double-sided
 * or single-sided source per call and then filling in a color or texture plus fixed PBR defaults.
 * Each factory call resolves a resource through RenderingResources, starts
 * Material.builder().build(), and sets parameters in a thenApply stage. Callers therefore get a
 * CompletableFuture that completes only after those parameters are in place. The occlusion
 * material skips parameter setup entirely.
 */
package tw.com.renritia.sdk.player.nodes.rendering

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.Texture
import java.util.concurrent.CompletableFuture

/**
 * CompletableFuture exists only from API 24, so every public method here needs that level.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
object LiGMaterialFactory {
    /**
     * Parameter names passed to setFloat3/setFloat4, setTexture and setFloat; they must match the
     * parameter names declared in the loaded material sources.
     */
    const val MATERIAL_COLOR = "color"
    const val MATERIAL_TEXTURE = "texture"
    const val MATERIAL_METALLIC = "metallic"
    const val MATERIAL_ROUGHNESS = "roughness"
    const val MATERIAL_REFLECTANCE = "reflectance"

    /**
     * Applied to every color and texture material once it loads; callers wanting other values must
     * set them after the future completes.
     */
    private const val DEFAULT_METALLIC_PROPERTY = 0f
    private const val DEFAULT_ROUGHNESS_PROPERTY = 0.4f
    private const val DEFAULT_REFLECTANCE_PROPERTY = 0.5f

    fun makeOpaqueWithColor(context: Context, color: Color?, doubleSided: Boolean): CompletableFuture<Material> {
        // True selects the two-sided source and false its single-sided variant; the same choice
        // appears in each color and texture factory.
        val materialBuilder = if (doubleSided) {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.OPAQUE_COLORED_MATERIAL))
        } else {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.OPAQUE_COLORED_SINGLE_SIDED_MATERIAL))
        }
        return materialBuilder
                .build()
                .thenApply { material: Material ->
                    material.setFloat3(MATERIAL_COLOR, color)
                    // Runs inside the same stage as the color assignment, so the returned material
                    // is fully configured when the future completes.
                    applyDefaultPbrParams(material)
                    return@thenApply material
                }
    }

    /**
     * Unlike the opaque variant's setFloat3, this passes the color through setFloat4, so its alpha
     * channel reaches the material.
     */
    fun makeTransparentWithColor(context: Context, color: Color?, doubleSided: Boolean): CompletableFuture<Material> {
        val materialBuilder = if (doubleSided) {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.TRANSPARENT_COLORED_MATERIAL))
        } else {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.TRANSPARENT_COLORED_SINGLE_SIDED_MATERIAL))
        }

        return materialBuilder
                .build()
                .thenApply { material: Material ->
                    material.setFloat4(MATERIAL_COLOR, color)
                    applyDefaultPbrParams(material)
                    return@thenApply material
                }
    }

    /**
     * Texture factories share the flow of the color ones but bind the texture under
     * MATERIAL_TEXTURE instead of a color.
     */
    fun makeOpaqueWithTexture(context: Context, texture: Texture?, doubleSided: Boolean): CompletableFuture<Material> {
        val materialBuilder = if (doubleSided) {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.OPAQUE_TEXTURED_MATERIAL))
        } else {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.OPAQUE_TEXTURED_SINGLE_SIDED_MATERIAL))
        }
        return materialBuilder
                .build()
                .thenApply { material: Material ->
                    material.setTexture(MATERIAL_TEXTURE, texture)
                    applyDefaultPbrParams(material)
                    return@thenApply material
                }
    }

    fun makeTransparentWithTexture(context: Context, texture: Texture?, doubleSided: Boolean): CompletableFuture<Material> {
        val materialBuilder = if (doubleSided) {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.TRANSPARENT_TEXTURED_MATERIAL))
        } else {
            Material.builder().setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.TRANSPARENT_TEXTURED_SINGLE_SIDED_MATERIAL))
        }
        return materialBuilder
                .build()
                .thenApply { material: Material ->
                    material.setTexture(MATERIAL_TEXTURE, texture)
                    applyDefaultPbrParams(material)
                    return@thenApply material
                }
    }

    /**
     * Has no single-sided variant and sets no parameters; the thenApply stage returns the loaded
     * material unchanged.
     */
    fun makeOcclusion(context: Context): CompletableFuture<Material> {
        return Material.builder()
                .setSource(context, RenderingResources.GetSceneformResource(context, RenderingResources.Resource.OCCLUSION_MATERIAL))
                .build()
                .thenApply { material ->
                    return@thenApply material
                }
    }

    /**
     * Each call sets metallic 0, roughness 0.4 and reflectance 0.5, overwriting any defaults the
     * material source declares.
     */
    private fun applyDefaultPbrParams(material: Material) {
        material.setFloat(MATERIAL_METALLIC, DEFAULT_METALLIC_PROPERTY)
        material.setFloat(MATERIAL_ROUGHNESS, DEFAULT_ROUGHNESS_PROPERTY)
        material.setFloat(MATERIAL_REFLECTANCE, DEFAULT_REFLECTANCE_PROPERTY)
    }
}
