/*
 * Sends a GET with the given payload as the Authorization header on a connection the caller holds
 * through a Ref.ObjectRef.
 */
package tw.com.renritia.sdk.scanner

import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

/**
 * 授權 Network Connect Task
 */
internal class AuthenticateConnectionTask(
    private val connection: Ref.ObjectRef<HttpURLConnection>,
    private val payload: String
) {
    @Throws(Exception::class)
    suspend fun execute() {
        connection.element.requestMethod = "GET"
        connection.element.setRequestProperty("Authorization", payload)
        connection.element.setRequestProperty(
            "User-Agent",
            "Example Android Scanner SDK 9.6.1"
        )
        // Method and headers must be set before connect(), after which they cannot change.
        connection.element.connect()
    }
}
