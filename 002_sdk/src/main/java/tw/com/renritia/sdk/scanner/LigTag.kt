package tw.com.renritia.sdk.scanner

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Only primary-constructor properties are parcelled and used by equals, hashCode and copy. The
 * accessToken default is read when each instance is built, and a null token would be stored as the
 * string "null".
 */
@Parcelize
data class LigTag(val status: Int,
                  /**
                   * LiGTag coordinate x
                   */
                  val coordinateX: Float, val coordinateY: Float,
                  /**
                   * LiGTag detected
                   */
                  val isDetected: Boolean,
                  /**
                   * LiGTag UUID (decoded)
                   */
                  val deviceId: Long, val detectionTime: Long, val decodedTime: Long,
                  /**
                   * LiGTag pose is ready
                   */
                  val isReady: Boolean,
                  /**
                   * Rotation vector describes the relative LiGTag orientation.
                   */
                  val rotation: Vector3,
                  /**
                   * translationVector describes the transition from camera to LiGTag device.
                   */
                  val translation: Vector3,
                  @Deprecated("This field has limited usage and will be removed in SDK v10.0. Use translation with transform() method instead.")
                  /**
                   * translation vector describes the relative Screen position.
                   */
                  val position: Vector3,
                  val accessToken: String = LiGScanner.accessToken.toString()) : Parcelable {
    
    /**
     * Declared in the body, so codes, ligtagIndex and codeIndex are not parcelled or compared, and
     * copy() resets them to 32 zeros and -1.
     */
    var codes = IntArray(32)
    var ligtagIndex = -1
    var codeIndex = -1
    /**
     * LiGTag detected
     */
    val detected: Boolean
        get() = coordinateX != 0f || coordinateY != 0f
    
    /**
     * LiGTag is decoded
     */
    val decoded: Boolean
        get() = deviceId != 0L
    
    /**
     * Get if current camera pose is valid. When camera pose is invalid, LiGTag not ready.
     */
    val validPose: Boolean
        get() = isReady
    
    /**
     * constructor for 2D detection
     */
    constructor(deviceId: Long, coordinateX: Float, coordinateY: Float)
            : this(Status.NOT_DETECTED, coordinateX / 2160, coordinateY * 2 / 3840, false, deviceId, 0, 0, false, Vector3(0f, 0f, 0f), Vector3(0f, 0f, 0f),
            Vector3(0f, 0f, 0f))
    
    /**
     * Raw coordinates are scaled as x / 2160 and y * 2 / 3840, so (1080, 960) becomes (0.5, 0.5).
     * isDetected is true when either raw coordinate is nonzero. Status is always NOT_DETECTED,
     * both times are 0 and position is zero.
     */
    constructor(deviceId: Long, coordinateX: Float, coordinateY: Float,
                ready: Boolean,
                rx: Float, ry: Float, rz: Float,
                tx: Float, ty: Float, tz: Float)
            : this(Status.NOT_DETECTED, coordinateX / 2160, coordinateY * 2 / 3840,
            coordinateX != 0f || coordinateY != 0f,
            deviceId, 0, 0, ready, Vector3(rx, ry, rz),
            Vector3(tx, ty, tz),
            Vector3(0f, 0f, 0f))
    
    /**
     * For the UVC scanner: the coordinates come already scaled. The tag counts as detected when
     * either coordinate is nonzero and as ready once decoded (nonzero deviceId); codes are kept as
     * unsigned byte values.
     */
    constructor(coordinateX: Float, coordinateY: Float, deviceId: Long,
                rotation: Vector3, translation: Vector3,
                codes: ByteArray, codeIndex: Int, accessToken: String)
            : this(if (deviceId != 0L) Status.READY else Status.NOT_DECODED, coordinateX, coordinateY,
            coordinateX != 0f || coordinateY != 0f,
            deviceId, 0, 0, deviceId != 0L, rotation, translation,
            Vector3(0f, 0f, 0f), accessToken) {
        this.codes = IntArray(codes.size) { codes[it].toInt() and 0xFF }
        this.codeIndex = codeIndex
    }
    
    /**
     * Computes the LiGTag pose relative to the given camera pose.
     */
    fun transform(cameraPose: Transform): Transform {
        // Uses translation, not the deprecated position, which both secondary constructors leave
        // at zero.
        return Transformation.getTransformation(cameraPose, rotation, translation.toMeters())
    }
    
    /**
     * Leaves out status, position, accessToken, codes, ligtagIndex and codeIndex.
     */
    override fun toString(): String {
        return "LigTag = {" +
                "\n   coordinateX = $coordinateX" +
                "\n   coordinateY = $coordinateY" +
                "\n   deviceId = $deviceId" +
                "\n   detectionTime = $detectionTime" +
                "\n   decodedTime = $decodedTime" +
                "\n   detected = $detected" +
                "\n   decoded = $decoded" +
                "\n   validPose = $validPose" +
                "\n   isReady = $isReady" +
                "\n   rotation [${rotation.x}, ${rotation.y}, ${rotation.z}]" +
                "\n   translation [${translation.x}, ${translation.y}, ${translation.z}]" +
                "\n}"
    }
    
    /**
     * These are plain Int constants rather than an enum, and the values skip 6 to 9.
     */
    object Status {
        /**
         * LiGTag position ready.
         */
        const val READY = 0
        /**
         * LiGTag CAN NOT BE detected.
         */
        const val NOT_DETECTED = 1
        /**
         * LiGTag is detected, but not be decoded.
         */
        const val NOT_DECODED = 2
        /**
         * LiGTag is detected & decoded, but is too far / close / unknown to the camera.
         */
        const val INVALID_POSITION = 3
        /**
         * LiGTag is detected & decoded, but not registered.
         */
        const val NOT_REGISTERED = 4
        /**
         * LiGTag is detected & decoded, but is too close to the camera.
         */
        const val INVALID_POSITION_TOO_CLOSE = 5
        /**
         * LiGTag is detected & decoded, but its position is unknown.
         */
        const val INVALID_POSITION_UNKNOWN = 10
    }
}
