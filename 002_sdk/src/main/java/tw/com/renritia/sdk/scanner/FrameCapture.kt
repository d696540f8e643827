package tw.com.renritia.sdk.scanner

import android.media.Image
import android.util.Log

/**
 * Debug frame dump. It only reads the image: it does not close it or move its plane buffers, which the
 * decoder reads next.
 */
internal object FrameCapture {
    fun captureFrame(image: Image) {
        Log.d(Constant.LOG_TAG, "frame ${image.width}x${image.height} ts=${image.timestamp} " +
                "planes=${image.planes.joinToString { it.buffer.remaining().toString() }}")
    }
}
