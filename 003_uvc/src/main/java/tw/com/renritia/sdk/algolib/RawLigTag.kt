/*
 * A tag as the algorithm session found it: the marker's place in pixels, the decoded id, the pose
 * (rotation vector, translation in mm), and the code bytes with their index.
 */
package tw.com.renritia.sdk.algolib

class RawLigTag(
    val markerX: Float, val markerY: Float,
    val deviceId: Long,
    val rx: Float, val ry: Float, val rz: Float,
    val tx: Float, val ty: Float, val tz: Float,
    val codes: ByteArray, val codeIndex: Int,
) {
    /**
     * As LigTag.detected: a marker at (0, 0) means no pattern was found.
     */
    fun isNoPattern(): Boolean = markerX == 0f && markerY == 0f
}
