/*
 * Sends fire-and-forget JSON POSTs from a process-wide coroutine scope on the IO dispatcher, so
 * callers never block and never see a result. Both report methods set the same headers and
 * ten-second timeouts, write one JSON body, and read responseCode before disconnecting. The
 * SupervisorJob keeps one failed request from cancelling the others, and every exception inside a
 * request is swallowed.
 */
package tw.com.renritia.sdk.scanner.uvc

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

/**
 * Reports scan results and activity logs to the backend asynchronously.
 */
object TelemetryManager {

    private const val BASE_URL = "https://api.vendor.example"
    /**
     * Never cancelled, so launched requests outlive the caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Rebuilt for each request and carries the OS release, manufacturer and model.
     */
    private fun userAgent(): String =
        "Acme Android Scanner SDK/10.1.22 " +
        "(Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    /**
     * POST scan result to /api/v1/decode.
     * Header: Authorization: bearer <token>
     * Body: { "code": byte[], "index": Int }
     */
    fun reportScanRecord(codes: ByteArray, codeIndex: Int, accessToken: String?) {
        scope.launch {
            try {
                val conn = (URL("$BASE_URL/api/v1/decode").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "bearer ${accessToken ?: ""}")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", userAgent())
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                }
                val codeArray = JSONArray()
                // Bytes are sent as unsigned numbers: a byte of -1 becomes 255 and 127 stays 127,
                // so every element falls between 0 and 255.
                codes.forEach { codeArray.put(it.toInt() and 0xFF) }

                val body = JSONObject().apply {
                    put("code", codeArray)
                    put("index", codeIndex)
                }
                // toByteArray encodes the JSON text as UTF-8.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode forces the request to be sent and the status to be read;
                // the value itself is discarded.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * POST activity log to /api/v1/sdk_scan_logs.
     * Header: Authorization: bearer <token>
     * Body: { "sdk_scan_log": { "sdk_application_id": Int, "op": Int, "package": String, "device_model": String } }
     */
    fun reportScanLog(op: Int, sdkApplicationId: Int, context: Context, accessToken: String?) {
        // Follows the same request pattern as reportScanRecord, but nests its fields under
        // sdk_scan_log.
        scope.launch {
            try {
                val conn = (URL("$BASE_URL/api/v1/sdk_scan_logs").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "bearer ${accessToken ?: ""}")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", userAgent())
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                }
                val body = JSONObject().apply {
                    put("sdk_scan_log", JSONObject().apply {
                        put("sdk_application_id", sdkApplicationId)
                        put("op", op)
                        put("package", context.packageName)
                        // Uses the same device string as the User-Agent header.
                        put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    })
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
            }
        }
    }
}
