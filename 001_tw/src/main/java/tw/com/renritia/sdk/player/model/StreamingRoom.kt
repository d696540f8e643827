/*
 * Immutable record of a room's scene id, reposition flag, description and thumbnail URL.
 */
package tw.com.renritia.sdk.player.model

data class StreamingRoom(val scene_id: Int, val reposition_to_camera: Boolean, val description: String, val thumbnail_url: String)
