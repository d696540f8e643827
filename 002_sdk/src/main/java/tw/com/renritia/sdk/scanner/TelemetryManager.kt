/*
 * Sends two kinds of JSON POST reports to a fixed telemetry host on background IO coroutines, so
 * callers return at once and get no result. Both report methods open an HttpURLConnection with the
 * same headers and 10-second timeouts, write a JSON body, then read the response code so the
 * request goes out. Any exception inside a launch is caught and dropped. The calls need no
 * particular order.
 */
package tw.com.renritia.sdk.scanner

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal object TelemetryManager {

    private const val BASE_URL = "https://api.telemetry-host.example"
    /**
     * The SupervisorJob keeps one failed child from cancelling the others, and nothing here
     * cancels the scope, so reports can outlive the screen that started them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Rebuilt on each call from Build fields, giving for example "(Android 14; Google Pixel 8)"
     * after the fixed SDK prefix.
     */
    internal fun userAgent() =
        "LiG Android Scanner SDK/10.2.1 " +
        "(Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    /**
     * POST /api/v1/decode.
     * Sends the scanned code bytes and their index.
     */
    fun reportScanRecord(codes: ByteArray, codeIndex: Int, accessToken: String?) {
        scope.launch {
            try {
                val conn = (URL("$BASE_URL/api/v1/decode").openConnection() as HttpURLConnection).apply {
                    requestMethod  = "POST"
                    // A null token still sends the header, with the value "bearer " followed by
                    // nothing.
                    setRequestProperty("Authorization", "bearer ${accessToken ?: ""}")
                    setRequestProperty("Content-Type",  "application/json")
                    setRequestProperty("User-Agent",    userAgent())
                    connectTimeout = 10_000
                    readTimeout    = 10_000
                    doOutput       = true
                }
                // Kotlin bytes are signed, so masking with 0xFF sends each one as 0..255; byte -1
                // becomes 255.
                val codeArray = JSONArray().also { arr ->
                    codes.forEach { arr.put(it.toInt() and 0xFF) }
                }
                val json = JSONObject()
                    .put("code",  codeArray)
                    .put("index", codeIndex)
                    .toString()
                // The use block closes the stream after writing; toByteArray encodes the body as
                // UTF-8.
                conn.outputStream.use { it.write(json.toByteArray()) }
                conn.responseCode   // trigger the request, discard result
                conn.disconnect()
            } catch (_: Exception) {
                // Fire-and-forget: errors are ignored.
            }
        }
    }

    /**
     * POST /api/v1/sdk_scan_logs.
     */
    fun reportScanLog(op: Int, sdkApplicationId: Int, context: Context, accessToken: String?) {
        scope.launch {
            try {
                val conn = (URL("$BASE_URL/api/v1/sdk_scan_logs").openConnection() as HttpURLConnection).apply {
                    requestMethod  = "POST"
                    setRequestProperty("Authorization", "bearer ${accessToken ?: ""}")
                    setRequestProperty("Content-Type",  "application/json")
                    setRequestProperty("User-Agent",    userAgent())
                    connectTimeout = 10_000
                    readTimeout    = 10_000
                    doOutput       = true
                }
                // Fields sit under an "sdk_scan_log" key, and device_model repeats the
                // manufacturer and model pair from the User-Agent.
                val json = JSONObject()
                    .put("sdk_scan_log", JSONObject()
                        .put("sdk_application_id", sdkApplicationId)
                        .put("op",         op)
                        .put("package",    context.packageName)
                        .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    )
                    .toString()
                conn.outputStream.use { it.write(json.toByteArray()) }
                // Reading the code sends the request and waits for the reply; the value itself is
                // discarded.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) { /* Fire-and-forget */ }
        }
    }
}
