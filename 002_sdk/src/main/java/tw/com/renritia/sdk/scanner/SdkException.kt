/*
 * Exception carrying an integer status code, whose message is the name of the matching StatusCode;
 * constructing it with an unknown code throws IllegalArgumentException.
 */
package tw.com.renritia.sdk.scanner

import kotlin.ReplaceWith

class SdkException(val code: Int) : Exception(StatusCode.fromInt(code).name) {
    enum class StatusCode(val value: Int) {
        TAG_DETECTED(0),
        @Deprecated("Use TAG_DETECTED instead. Will be removed in SDK v10.0.", ReplaceWith("TAG_DETECTED"))
        CORRECT(0),

        @Deprecated("Won't be supported in future")
        INIT_ERROR_NOT_SUPPORT(1),

        @Deprecated("Won't be supported in future")
        PERMISSION_LACK(2),

        NOT_INITIALIZED(3),

        @Deprecated("Use NOT_INITIALIZED instead. Will be removed in SDK v10.0.", ReplaceWith("NOT_INITIALIZED"))
        INIT_LACK(3),
        IMAGE_LOW_QUALITY(4),
        NO_CAMERA(5),
        NO_SUPPORT_DEVICE(6),
        SERVER_ANOMALY(7),
        CONFIG_FILE_ERROR(8),
        DEVICE_IS_SUPPORTED(9),
        DEVICE_STATUS_UNKNOWN(10),
        AUTHENTICATION_OK(20),
        AUTHENTICATION_FAILED(21),
        AUTHENTICATION_TIMEOUT(22),
        AUTHENTICATION_INTERRUPTED(23),
        FPS_NOT_MATCH(24),
        SCANNER_STARTED(25),
        SCANNER_STOPPED(26);

        companion object {
            /**
             * find returns the first declared match, so 0 maps to TAG_DETECTED and 3 to
             * NOT_INITIALIZED; keep each preferred constant above its deprecated alias.
             */
            fun fromInt(value: Int) = values().find { it.value == value }
                ?: throw IllegalArgumentException("Invalid StatusCode value: $value")
        }

    }

    /**
     * Looked up again on each access, not cached.
     */
    val statusCode: StatusCode
        get() = StatusCode.fromInt(code)

    /**
     * Turns the base class's nullable message into a non-null String.
     */
    override val message: String
        get() = super.message.toString()
}
