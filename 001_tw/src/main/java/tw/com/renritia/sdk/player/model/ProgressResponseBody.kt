/*
 * Wraps an OkHttp response body so that reading its bytes reports download progress as a whole
 * percentage. Length and media type come straight from the wrapped body. The first source() call
 * builds a buffered source over a counting forwarding source and keeps it. Each read adds to a
 * running total and, when the length is known, passes the percentage to the listener and shows
 * it on the optional view.
 */
package tw.com.renritia.sdk.player.model

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import okio.Source
import tw.com.renritia.sdk.player.nodes.view.ProgressHelperView

class ProgressResponseBody
/**
 * @param body       in this case, OkHttp's response body is a source that LIG wraps and
 * reads from.
 * @param attachmentDownloadListener   that listens to the progress update.
 */
    (
        body: ResponseBody,
        attachmentDownloadListener: OnAttachmentDownloadListener? = null,
        progressView: ProgressHelperView? = null
) : ResponseBody() {

    internal var responseBody: ResponseBody = body
    internal var progressListener: OnAttachmentDownloadListener? = attachmentDownloadListener
    private var bufferedSource: BufferedSource? = null
    internal var progressView: ProgressHelperView? = progressView

    interface OnAttachmentDownloadListener{
        fun onAttachmentDownloadedFinished(path: String)
        fun onAttachmentDownloadUpdate(percent: Int)
    }

    override fun contentLength(): Long {

        return this.responseBody.contentLength()
    }

    override fun contentType(): MediaType? {

        return this.responseBody.contentType()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            // The buffered source is kept so that every caller reads through the same counter;
            // building a second wrapper would start its total from zero again.
            bufferedSource = responseBody.source().source().buffer()
        }
        return bufferedSource!!
    }

    private fun Source.source(): Source {
        return object : ForwardingSource(this) {
            internal var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // An unknown (-1) or zero length gives no percentage, so nothing is reported.
                if (responseBody.contentLength() <= 0) return bytesRead
                // Multiplying by 100 before dividing keeps the Long arithmetic exact enough: 512
                // of 2048 bytes gives 51200 / 2048 = 25.
                val progress = (totalBytesRead * 100 / responseBody.contentLength()).toInt()
                progressListener?.onAttachmentDownloadUpdate(progress)
                // The view is changed in a coroutine on the main dispatcher, not directly on the
                // thread doing the read.
                MainScope().launch {
                    progressView?.setProgress(progress)
                    progressView?.changeText("$progress%")
                }

                return bytesRead
            }
        }
    }

}
