/*
 * The camera settings of a session, from the model's camera profile: preview size and exposure.
 */
package tw.com.renritia.sdk.algolib

data class ConfiguredCameraParams(val width: Int, val height: Int, val exposure: Float)
