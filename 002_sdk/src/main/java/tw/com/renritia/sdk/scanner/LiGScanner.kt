package tw.com.renritia.sdk.scanner

import android.content.Context
import android.util.Base64
import android.util.Log

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import tw.com.renritia.sdk.algo.camera.LightLibEngine
import tw.com.renritia.sdk.algo.interfaces.EngineResultsListener
import tw.com.renritia.sdk.algo.utils.AuthUtil
import tw.com.renritia.sdk.algo.utils.DeviceUtil
import tw.com.renritia.sdk.algo.utils.FileUtils
import tw.com.renritia.sdk.algo.utils.SystemUtil
import tw.com.renritia.sdk.scanner.SdkException.StatusCode

object LiGScanner {
    /**
     * 取得 LiG Scanner 版本號
     */
    const val VERSION = "9.6.1"

    /**
     * 取得 LiG Scanner 的通行證
     */
    var accessToken: String? = null
        /**
         * Stays null until an authentication attempt returns a result.
         */
        private set

    /**
     * 取得 LiG Scanner 的 UUID
     */
    val UUID: String
        get() = LightLibEngine.instance.deviceID

    /**
     * 確認 LiG Scanner 是否正在掃描中
     */
    val running: Boolean
        get() = LightLibEngine.instance.mStatus == LightLibEngine.Status.START

    /**
     * 確認 LiG Scanner 是否已初始化
     */
    var initialized = false
        /**
         * Set only after the engine init succeeds, so a failed init leaves it false and lets
         * initialize run again.
         */
        private set

    /**
     * 建立 authenticatorJob
     * 用以啟動認證相關的 coroutine
     */
    private var authenticatorJob: Job? = null

    /**
     * 找到 LiGTag 時所會走的 callback
     */
    var onLigtagFound: ((LigTag) -> Unit)? = null

    /**
     * LiG SDK狀態回傳的 callback
     */
    var onStatusReported: ((StatusCode) -> Unit)? = null

    /**
     * 將從 native 層收到的 LiGTag 透過 callback 回傳
     */
    private var engineResultsListener = object : EngineResultsListener {
        override fun onLigtagFound(code: StatusCode, ligtag: LigTag?) {
            // Every code except TAG_DETECTED goes to onStatusReported instead.
            if (code != StatusCode.TAG_DETECTED) {
                onStatusReported?.invoke(code)
                return
            }

            // A TAG_DETECTED result without a tag is dropped silently.
            ligtag?.let {
                onLigtagFound?.invoke(it)
            }
        }
    }

    /**
     * 初始化 LiG SDK
     */
    fun initialize(context: Context, productKey: String) {
        // 確認SDK是否已初始化
        if (initialized) return

        FileUtils.initWithContext(context)
        DeviceUtil.initWithContext(context)

        // try-catch 不會攔到 coroutine 發出的 exception
        // 而是需要透過 CoroutineExceptionHandler 來處理建構 coroutine 出現的錯誤
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            Log.e("Algo", "init error: ${throwable.message}")
            onStatusReported?.invoke(StatusCode.SERVER_ANOMALY)
        }

        // 啟動 coroutine 進行認證
        authenticatorJob = CoroutineScope(Dispatchers.IO).launch(errorHandler) {
            try {
                // 最多嘗試認證 3 次
                var maxRetries = 3

                // The break comes before the decrement, so success leaves maxRetries at 1 or more.
                // Only three failed attempts reach 0.
                while (maxRetries > 0) {
                    // 認證成功則結束
                    if (authenticate(productKey, context)) break

                    maxRetries--
                }

                if (maxRetries == 0) {
                    onStatusReported?.invoke(StatusCode.AUTHENTICATION_FAILED)
                    // This does nothing unless the engine is already running.
                    stop()
                }
            } catch (e: SdkException) {
                // The SdkException catch comes before the Exception catch so the exception's own
                // status code is reported.
                onStatusReported?.invoke(e.statusCode)
            } catch (e: Exception) {
                // 認證過程中出現的其他錯誤
                onStatusReported?.invoke(StatusCode.SERVER_ANOMALY)
            }
        }

        // 啟動 LiG SDK 引擎
        try {
            // The authentication job is already running at this point. A failure here returns
            // without cancelling it.
            LightLibEngine.instance.init(context, engineResultsListener)
        } catch (e: SdkException) {
            Log.e("Algo", "init error: ${e.message}")
            onStatusReported?.invoke(e.statusCode)
            return
        }

        // 成功初始化 LiG SDK
        initialized = true
    }

    /**
     * 產出認證需要的 payload 並向伺服器進行認證
     */
    private suspend fun authenticate(productKey: String, context: Context): Boolean {
        val payload = StringBuilder().apply {
            append("{")
            append("\"version\":2,")
            append("\"client\":\"${UUID}\",")
            append("\"product_key\":\"$productKey\",")
            // Each nested object emits its own trailing comma, so the next top-level key is
            // appended directly.
            append("\"device\":")
            append(StringBuilder().apply {
                append(
                    "{\"brand\":\"${SystemUtil.deviceBrand}\",",
                )
                append(
                    "\"model\":\"${SystemUtil.systemModel}\",",
                )
                append(
                    "\"osVersion\":\"${SystemUtil.systemVersion}\"},",
                )
            }.toString())
            append("\"platform\":")
            append(StringBuilder().apply {
                append("{\"android\":")
                append(StringBuilder().apply {
                    append(
                        "{\"application_id\":\"${context.packageName}\",\"apk_signature_sha1\": \"\"}",
                    )
                }.toString())
                append("},")
            }.toString())
            append(
                "\"sdk\":{\"version\":\"$VERSION\",\"scanner\":{\"available\":200,\"version\":\"$VERSION\"}}",
            )
            append("}")
        }.toString()

        // 建立 Base64 編碼的加密 Payload 字串
        val base64Payload = Base64.encodeToString(
            AuthUtil.aesEncrypt(payload),
            Base64.NO_WRAP,
        )

        // A null result counts as one failed attempt. Returning inside also exits authenticate.
        NetworkManager.authenticate(base64Payload)?.also {
            accessToken = it.accessToken
            onStatusReported?.invoke(StatusCode.AUTHENTICATION_OK)
            return true
        }

        return false
    }

    fun destroy() {
        // The scan stops and the engine is released, so a later initialize starts over.
        authenticatorJob?.cancel()
        authenticatorJob = null
        stop()
        LightLibEngine.instance.release()
        initialized = false
    }

    /**
     * 啟動 LiG Scanner.
     *
     * 當 running 為 true 時不作任何事; 當 initialized 為 false 時回報 NOT_INITIALIZED.
     */
    fun start() {
        // This is checked before initialized, so a running scanner never reports NOT_INITIALIZED.
        if (running) return

        if (!initialized) {
            onStatusReported?.invoke(StatusCode.NOT_INITIALIZED)
            return
        }

        try {
            LightLibEngine.instance.start(engineResultsListener)
        } catch (e: SdkException) {
            Log.e("Algo", "start error: ${e.message}")
            onStatusReported?.invoke(e.statusCode)
        }
    }

    /**
     * 停止 LiG Scanner.
     *
     * 當 initialized 為 false 或 running 為 false 時不作任何事.
     */
    fun stop() {
        if (!running) return

        if (!initialized) return

        try {
            LightLibEngine.instance.stop()
            // The engine stays ready for a later start(). Cancelling the job also ends any
            // retries still pending.
            authenticatorJob?.cancel()
        } catch (e: SdkException) {
            Log.e("Algo", "stop error: ${e.message}")
            onStatusReported?.invoke(e.statusCode)
        }
    }
}
