package tw.com.renritia.sdk.scanner

import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

/**
 * Download File Network Connect Task
 */
internal class DownloadFileConnectTask(
    private val connection: Ref.ObjectRef<HttpURLConnection>
) {
    /**
     * Opens the shared connection with no extra headers; connect failures propagate to the caller.
     */
    @Throws(Exception::class)
    suspend fun execute() {
        connection.element.requestMethod = "GET"
        connection.element.connect()
    }
}
