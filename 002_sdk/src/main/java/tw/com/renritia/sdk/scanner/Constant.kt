package tw.com.renritia.sdk.scanner

import android.graphics.ImageFormat

/**
 * This object is include all constants.
 *
 */
object Constant {

    /**
     * Log tag
     */
    const val LOG_TAG = "Algo"

    /**
     * constants for MTCNN class
     *
     */
    object MTCNN {
        /**
         * config files
         */
        val CONFIG_FILES = arrayOf(
            "pnet.param.bin.conf.e",
            "pnet.bin.conf.e",
            "rnet.param.bin.conf.e",
            "rnet.bin.conf.e",
        )
    }

    /**
     * Http code
     */
    object HttpCode {
        // Successful 200-299
        const val OK = 200 // HttpURLConnection.HTTP_OK

        // No Content 204
        const val NO_CONTENT = 204 // HttpURLConnection.HTTP_NO_CONTENT

        // Not Modified 304
        const val NO_MODIFIED = 304 // HttpURLConnection.HTTP_NOT_MODIFIED

        // Not found 404
        const val NOT_FOUNT = 404 // HttpURLConnection.HTTP_NOT_FOUND
    }

    /**
     * constants for NetworkManager
     *
     */
    object NetworkManager {
        /**
         * enumeration for configuration type
         *
         */
        enum class ConfigType(val value: String) {
            /**
             * type
             */
            TYPE("type"),

            /**
             * label
             */
            LABEL("label"),

            /**
             * model
             */
            MODEL("model"),
        }

        /**
         * url prefix
         */
        internal const val URL_PREFIX = "https://api.vendor.example"
    }

    /**
     * constants for file name
     *
     */
    object FileName {
        /**
         * parameters file
         */
        const val PARAMETERS = "parameters"
    }

    /**
     * constants for camera manager
     *
     */
    object CameraManager {
        /**
         * max image buffer
         */
        const val MAX_IMG_BUFFER = 4

        /**
         * frame duration in nanoseconds
         */
        const val FPS_VALUES = 40000000L

        /**
         * target frame rate
         */
        const val FPS_RANGE = 25

        /**
         * format of image
         */
        const val IMAGE_FORMAT = ImageFormat.YUV_420_888
    }
}
