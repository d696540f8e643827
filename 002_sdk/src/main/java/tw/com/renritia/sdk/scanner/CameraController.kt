package tw.com.renritia.sdk.scanner

/**
 * This object is used to control camera behavior.
 *
 */
object CameraController {

    /**
     * Camera Manager
     *
     */
    var manager = CameraManager()
}
