/*
 * Wraps a login reply whose whole content is the one string d.
 */
package tw.com.renritia.sdk.player.model

data class NksdataLoginResponse(val d: String)
