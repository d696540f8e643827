package tw.com.renritia.sdk.player

import tw.com.renritia.sdk.player.ar.SceneFormContext
import java.util.Locale

/**
 * The LiGPlayer object provides a central point for managing the LiGPlayer SDK.
 */
object LiGPlayer {

    /**
     * The version property represents the current version of the SDK.
     */
    const val version = "1.7.18"

    /**
     * The locale property represents the current locale of the app.
     */
    var locale = Locale.getDefault()

    /**
     * The context property represents the current rendering context of the SDK.
     */
    val context: SceneFormContext = SceneFormContext.sharedInstance
}
