/*
 * Fetches device camera configuration and a device-mapping list over HTTP, caches both as local
 * files, and applies them to the camera controller and the native layer. loadCameraParams tries a
 * local encrypted config first and otherwise downloads it. readConfig decrypts it, parses the JSON
 * into a CameraConfig plus intrinsics, and then starts a background load of the id-to-model
 * mappings. A config that applies sets the shared deviceStatus to SUPPORTED and fires
 * onDeviceChecked. Network and file work runs on Dispatchers.IO coroutines from new scopes, and
 * all state sits in this singleton's mutable fields. authenticate posts a payload and turns a 200
 * reply into an AuthenticatorResult.
 */
package tw.com.renritia.sdk.scanner

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import tw.com.renritia.sdk.algo.jni.CameraConfig
import tw.com.renritia.sdk.algo.jni.JniUtil
import tw.com.renritia.sdk.algo.utils.AuthUtil
import tw.com.renritia.sdk.algo.utils.FileUtils
import tw.com.renritia.sdk.scanner.Constant.NetworkManager.ConfigType
import tw.com.renritia.sdk.scanner.model.AuthenticatorResult

object NetworkManager {
    /**
     * Starts as IN_PROGRESS, and the code here only ever moves it to SUPPORTED, once a config has
     * decrypted and been applied.
     */
    var deviceStatus = DeviceStatus.IN_PROGRESS
    var configFileLoaded: Boolean = false
    /**
     * Holds only the job started by initConfig, so destroy can cancel it.
     */
    private var downloadJob: Job? = null

    /**
     * Appended to the config name to form both the download file name and, with dots replaced, the
     * local file name.
     */
    private const val SUFFIX = ".conf.e"

    // Properties to hold callbacks
    var onConfigFileLoaded: (() -> Unit)? = null
    var onErrorOccurred: ((Throwable) -> Unit)? = null
    /**
     * Invoked with true right after a config is applied, on whichever coroutine ran
     * loadCameraParams.
     */
    var onDeviceChecked: ((Boolean) -> Unit)? = null

    fun initConfig() {
        // Each call creates a new scope and overwrites downloadJob without cancelling an earlier
        // job, so destroy can only reach the latest one.
        downloadJob = CoroutineScope(Dispatchers.IO).launch(InitConfigExceptionHandler(CoroutineExceptionHandler)) {
            InitConfigTask().execute()
        }
    }

    fun destroy() {
        // Jobs launched by loadLibConfig and readConfig, and the async blocks in the HTTP methods,
        // each use their own scope and are not cancelled here.
        downloadJob?.cancel()
        downloadJob = null
    }

    internal fun loadLibConfig() {
        val coroutineExceptionHandler = LoadLibConfigExceptionHandler(CoroutineExceptionHandler)
        // The same handler instance is installed on this coroutine and also passed to the
        // loadLibConfig overload that takes a handler.
        CoroutineScope(Dispatchers.IO).launch(coroutineExceptionHandler) {
            loadLibConfig(coroutineExceptionHandler)
        }
    }

    internal suspend fun loadConfigData(fileUrlData: Deferred<ByteArray?>, configType: ConfigType): Boolean {
        val fileData: ByteArray = fileUrlData.await() ?: ByteArray(0)
        return true
    }

    internal suspend fun loadCameraParams(configType: ConfigType, configName: String) {
        // Every dot becomes a hyphen, so configName "a.b" gives "a.b.conf.e" and then the local
        // name "a-b-conf-e".
        val fileName = "$configName$SUFFIX".replace(".", "-")

        // Local storage is checked first; the file there was saved by writeConfigFile under the
        // same hyphenated name.
        val buffer = FileUtils.readFileBytes(fileName)
        if (buffer != null) {
            val ret = readConfig(buffer)
            // readConfig returns true when decryption fails, and a local file that fails is not
            // replaced by a download, so deviceStatus keeps its value.
            if (ret) {
                // Config could not be decrypted; nothing to apply
            }
            else {
                deviceStatus = DeviceStatus.SUPPORTED
                onDeviceChecked?.invoke(true) // Signal SUPPORTED
            }
        } else {
            // The remote name keeps its dots; only the cached copy is hyphenated.
            val fileUrl = "https://api.sdk-vendor.example/sdk-file/${configType.value}/$configName$SUFFIX"
            val downloadBuffer = downloadFile(fileUrl)
            // A null buffer means a non-200 reply other than 404 or 204, which throw instead, and
            // in that case nothing changes.
            if (downloadBuffer != null) {
                val ret = readConfig(downloadBuffer)

                if (ret) {
                    // Config could not be decrypted; nothing to apply
                }
                else {
                    // Only a config that decrypted and applied is cached, so the next call takes
                    // the local branch.
                    writeConfigFile(downloadBuffer, "$configName$SUFFIX")
                    deviceStatus = DeviceStatus.SUPPORTED
                    onDeviceChecked?.invoke(true) // Signal SUPPORTED
                }
            }
        }
    }

    /**
     * Returns true only when decryption yields null, and false after the config has been applied;
     * JSON errors are thrown to the caller rather than returned.
     */
    private fun readConfig(buffer: ByteArray): Boolean {
        // Decrypt the file
        val cameraConfigJson = AuthUtil.decryptConfigFile(buffer) ?: return true

        Log.i("Algo", "=== DEVICE CONFIGURATION FROM SERVER ===")
        Log.i("Algo", "Raw config JSON: $cameraConfigJson")

        // Malformed JSON throws JSONException out of readConfig before any setting is applied.
        val rootObj = JSONObject(cameraConfigJson)
        Log.i("Algo", "Available config keys: ${rootObj.keys()}")

        // Log all available parameters
        if (rootObj.has("Sizeparameter")) {
            val sizeParam = rootObj.getJSONObject("Sizeparameter")
            Log.i("Algo", "Size parameters: $sizeParam")
        }
        if (rootObj.has("Focusparameter")) {
            val focusParam = rootObj.getJSONObject("Focusparameter")
            Log.i("Algo", "Focus parameters: $focusParam")
        }
        if (rootObj.has("Exposureparameter")) {
            val exposureParam = rootObj.getJSONObject("Exposureparameter")
            Log.i("Algo", "Exposure parameters: $exposureParam")
        }
        if (rootObj.has("Isoparameter")) {
            val isoParam = rootObj.getJSONObject("Isoparameter")
            Log.i("Algo", "ISO parameters: $isoParam")
        }

        // Innerparameter and its four doubles are required: if any is missing, getJSONObject or
        // getDouble throws, and neither the camera nor the native layer is configured.
        val innerParamObj = rootObj.getJSONObject("Innerparameter")
        Log.i("Algo", "Camera intrinsics: $innerParamObj")

        val fx = innerParamObj.getDouble("fx")
        val cx = innerParamObj.getDouble("cx")
        val fy = innerParamObj.getDouble("fy")
        val cy = innerParamObj.getDouble("cy")

        Log.i("Algo", "Using camera intrinsics - fx: $fx, fy: $fy, cx: $cx, cy: $cy")

        // Start from defaults; values from the config file override them
        val config = CameraConfig()
        // Default resolution (3840x2160)
        config.width = 3840
        config.height = 2160

        // Apply all parameters from config file with highest priority
        if (rootObj.has("Isoparameter")) {
            val isoParam = rootObj.getJSONObject("Isoparameter")
            // When a parameter block is present, its "default" key is required, and a missing one
            // throws here.
            config.iso = isoParam.getInt("default")
            Log.i("Algo", "Applied server ISO: ${config.iso}")
        }

        if (rootObj.has("Exposureparameter")) {
            val expParam = rootObj.getJSONObject("Exposureparameter")
            config.exposure = expParam.getLong("default")
            Log.i("Algo", "Applied server exposure: ${config.exposure}")
        }

        if (rootObj.has("Focusparameter")) {
            val focusParam = rootObj.getJSONObject("Focusparameter")
            // The JSON double is narrowed to Float to fit the config field.
            config.focus = focusParam.getDouble("default").toFloat()
            Log.i("Algo", "Applied server focus: ${config.focus}")
        }

        // If only width is given, for example width 1920 and no height, the 3840x2160 default is
        // kept.
        if (rootObj.has("Sizeparameter")) {
            val sizeParam = rootObj.getJSONObject("Sizeparameter")
            if (sizeParam.has("width") && sizeParam.has("height")) {
                // Only override if server provides both values
                config.width = sizeParam.getInt("width")
                config.height = sizeParam.getInt("height")
                Log.i("Algo", "Applied server resolution: ${config.width}x${config.height}")
            }
        }

        Log.i("Algo", "Final camera config - ISO: ${config.iso}, Exposure: ${config.exposure}, Focus: ${config.focus}, Resolution: ${config.width}x${config.height}")
        Log.i("Algo", "=== END DEVICE CONFIGURATION ===")


        // The camera config is set first, then the native intrinsics, then the mapping fetch, so
        // mappings arrive after the intrinsics.
        CameraController.manager.setCameraConfig(config)
        // Pass dynamic camera intrinsics to native layer
        JniUtil.init(fx, fy, cx, cy)
        // Load device mappings in the background

        CoroutineScope(Dispatchers.IO).launch {
            // This coroutine is not tracked, so readConfig returns before the mappings are loaded
            // and destroy does not cancel it.
            fetchAndConfigureDeviceMappings()
        }
        return false
    }

    private suspend fun writeConfigFile(buffer: ByteArray, completeName: String) {
        // This uses the same dot-to-hyphen rule as the read in loadCameraParams, so the saved file
        // is found again later.
        val fileName = completeName.replace(".", "-")

        FileUtils.writeFileBytes(fileName, buffer)
    }

    //Download
    suspend fun downloadFile(fileUrl: String): ByteArray? {
        // Kept nullable outside the try so the finally block can disconnect even if opening fails.
        var connection: HttpURLConnection? = null
        try {
            val url = URL(fileUrl)
            connection = url.openConnection() as HttpURLConnection

            // Execute HTTP connection in background thread
            CoroutineScope(Dispatchers.IO).async {
                // Only connect runs inside the awaited IO async; the rest of the method runs on
                // the caller's coroutine.
                connection?.connect()
            }.await()

            val responseCode = connection.responseCode
            when(responseCode) {
                // The SdkException thrown for 404 or 204 goes through the catch below, which
                // prints it and rethrows it unchanged.
                HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_NO_CONTENT -> throw SdkException(SdkException.StatusCode.CONFIG_FILE_ERROR.value)
                HttpURLConnection.HTTP_OK -> {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val inputStream = connection.inputStream
                    val buffer = ByteArray(4096)
                    var bytesRead: Int
                    // The body is read in 4096-byte chunks until read returns -1, and the whole
                    // file is held in memory.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead)
                    }
                    inputStream.close()
                    return byteArrayOutputStream.toByteArray()
                }
                else -> println("Download failed. Response code: $responseCode")
            }
            // Any other status, such as 500, is printed and produces null rather than an
            // exception.
            return null
        } catch (e: Exception) {
            println("Download failed: ${e.message}")
            // Every exception reaches the caller after printing, and the connection is still
            // released in finally.
            throw e
        } finally {
            connection?.disconnect()
        }
    }

    suspend fun authenticate(payload: String): AuthenticatorResult? {
        var connection: HttpURLConnection? = null
        try {
            val url = URL("https://api.sdk-vendor.example/api/v1/sdk_applications")
            connection = url.openConnection() as HttpURLConnection
            // Connect and read each time out after 3000 ms, and a timeout becomes
            // SocketTimeoutException, caught below.
            connection.connectTimeout = 3000
            connection.readTimeout = 3000

            // Execute HTTP connection in background thread
            CoroutineScope(Dispatchers.IO).async {
                // Writing to outputStream opens the connection and sends the POST body as UTF-8
                // bytes.
                connection?.apply {
                    requestMethod = "POST"
                    doOutput = true
                    outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                }
            }.await()


            val responseCode = connection.responseCode
            when (responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val inputStream = connection.inputStream
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    // InputStreamReader has no charset given, so the reply is decoded with the
                    // platform default.
                    val response = bufferedReader.readText()
                    bufferedReader.close()
                    inputStream.close()
                    return AuthenticatorResult.from(response)
                }
                else -> println("Download failed. Response code: $responseCode")
            }
            // Any non-200 status is printed and returns null.
            return null
        } catch (e: SocketTimeoutException) {
            println("authenticate timeout: ${e.message}")
            // Both timeouts and refused connections map to AUTHENTICATION_TIMEOUT, while any other
            // exception is rethrown unchanged.
            throw SdkException(SdkException.StatusCode.AUTHENTICATION_TIMEOUT.value)
        } catch (e: ConnectException) {
            println("authenticate connection failed: ${e.message}")
            throw SdkException(SdkException.StatusCode.AUTHENTICATION_TIMEOUT.value)
        } catch (e: Exception) {
            println("authenticate failed: ${e.message}")
            throw e
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Loads device mapping configuration (from cache, otherwise downloaded) and sets it in JniUtil
     */
    internal suspend fun fetchAndConfigureDeviceMappings() {
        val fileUrl = "https://api.sdk-vendor.example/sdk-file/tag_model_mapping.json"
        val cacheFileName = "device_mapping_cache.json"
        
        Log.i("Algo", "Loading device mappings...")
        
        // Stays null unless the cache read succeeds.
        var jsonString: String? = null
        
        // Try to load from cache first
        try {
            // Whether the cache read returns null or throws, control falls through to the
            // download.
            val cachedData = FileUtils.readFileBytes(cacheFileName)
            if (cachedData != null) {
                jsonString = String(cachedData, Charsets.UTF_8)
                Log.i("Algo", "Device mapping loaded from cache, size: ${cachedData.size} bytes")
            }
        } catch (e: Exception) {
            Log.d("Algo", "No cached device mapping found: ${e.message}")
        }
        
        // If no cache, download from API
        if (jsonString.isNullOrEmpty()) {
            Log.i("Algo", "Downloading device mapping from: $fileUrl")
            
            try {
                val fileData = downloadFile(fileUrl)
                
                if (fileData == null) {
                    Log.w("Algo", "Failed to download device mapping file")
                    // Returning here leaves whatever mappings the native layer already had.
                    return
                }
                
                jsonString = String(fileData, Charsets.UTF_8)
                Log.i("Algo", "Device mapping downloaded successfully, size: ${fileData.size} bytes")
                
                // Save to cache for future use
                try {
                    // A failed cache write is only logged, and the downloaded data is still parsed
                    // and applied.
                    FileUtils.writeFileBytes(cacheFileName, fileData)
                    Log.i("Algo", "Device mapping saved to cache")
                } catch (e: Exception) {
                    Log.w("Algo", "Failed to save device mapping to cache: ${e.message}")
                }
                
            } catch (e: Exception) {
                Log.e("Algo", "Error downloading device mappings: ${e.message}")
                // Every download exception ends here quietly, including the SdkException for 404
                // or 204.
                return
            }
        }
        
        // Parse JSON array
        val deviceMappings = mutableMapOf<Int, Int>()
        
        try {
            val jsonArray = JSONArray(jsonString)
            
            for (i in 0 until jsonArray.length()) {
                try {
                    val jsonObject = jsonArray.getJSONObject(i)
                    // An entry such as {"id":"3","model":"12"} maps 3 to 12, and a later entry
                    // with the same id overwrites the earlier one. Non-numeric strings skip only
                    // that entry, but a missing key raises JSONException, which the outer catch
                    // handles by dropping the whole list.
                    val typeId = jsonObject.getString("id").toInt()
                    val productId = jsonObject.getString("model").toInt()
                    deviceMappings[typeId] = productId
                } catch (e: NumberFormatException) {
                    Log.w("Algo", "Skipping invalid device mapping entry at index $i: ${e.message}")
                }
            }
            
            Log.i("Algo", "Parsed ${deviceMappings.size} valid device mappings from JSON")
            
        } catch (e: Exception) {
            Log.e("Algo", "Failed to parse device mapping JSON array: ${e.message}")
            return
        }
        
        // Set mappings in native layer
        if (deviceMappings.isNotEmpty()) {
            // The result of setDeviceMappings is only logged.
            val success = JniUtil.setDeviceMappings(deviceMappings)
            Log.i("Algo", "Device mappings configured from API: $success (${deviceMappings.size} mappings)")
            Log.i("Algo", "Configured mappings: $deviceMappings")
        } else {
            Log.w("Algo", "No valid device mappings found in JSON")
        }
    }
    
    /**
     * Force refresh the device mapping cache
     */
    suspend fun refreshDeviceMappingCache() {
        // The URL and cache name must match fetchAndConfigureDeviceMappings, which reads this
        // cache back.
        val fileUrl = "https://api.sdk-vendor.example/sdk-file/tag_model_mapping.json"
        val cacheFileName = "device_mapping_cache.json"
        
        Log.i("Algo", "Force refreshing device mapping cache...")
        
        try {
            // Unlike the normal load, this skips the cache and always downloads.
            val fileData = downloadFile(fileUrl)
            if (fileData == null) {
                // A null download leaves both the cache and the native mappings untouched.
                return
            }
            
            // Save to cache
            FileUtils.writeFileBytes(cacheFileName, fileData)
            // The following fetch call finds the cache just written and parses it without
            // downloading again. If the write threw, the catch skips the reload.
            Log.i("Algo", "Device mapping cache refreshed successfully")
            
            // Force reload into memory
            fetchAndConfigureDeviceMappings()
            
        } catch (e: Exception) {
            Log.e("Algo", "Failed to refresh device mapping cache: ${e.message}")
        }
    }

    /**
     * Values for deviceStatus. Of these, the code here assigns only IN_PROGRESS, as the initial
     * value, and SUPPORTED.
     */
    enum class DeviceStatus {
        SUPPORTED, NOT_SUPPORTED, IN_PROGRESS
    }
}
