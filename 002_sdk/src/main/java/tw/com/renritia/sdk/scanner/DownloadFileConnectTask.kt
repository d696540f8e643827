/*
 * Sets GET and connects the given connection, leaving the response to be read from that same
 * object.
 */
package tw.com.renritia.sdk.scanner

import java.net.HttpURLConnection

/**
 * Download File Network Connect Task
 */
internal class DownloadFileConnectTask(
    private val connection: HttpURLConnection
) {
    @Throws(Exception::class)
    suspend fun execute() {
        connection.requestMethod = "GET"
        connection.connect()
    }
}
