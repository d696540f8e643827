/*
 * Holds one photo's URL as a serializable value object.
 */
package tw.com.renritia.sdk.player.model

import java.io.Serializable

data class ArItemPhoto(var url: String) : Serializable
