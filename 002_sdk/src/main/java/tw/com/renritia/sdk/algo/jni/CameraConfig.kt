package tw.com.renritia.sdk.algo.jni

/**
 * Camera settings for scanning, from the device's camera profile. The defaults are valid values that
 * the profile overrides.
 */
class CameraConfig {
    var width = 3840
    var height = 2160
    var iso = 100
    /**
     * Exposure time in nanoseconds.
     */
    var exposure = 1_000_000L
    /**
     * Focus distance in dioptres (0 is infinity).
     */
    var focus = 0f
}
