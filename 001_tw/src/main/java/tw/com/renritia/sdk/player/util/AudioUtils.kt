/*
 * Wraps three voice features in one singleton: capturing speech with the platform
 * SpeechRecognizer, posting a question to a chat endpoint with OkHttp, and reading text aloud with
 * TextToSpeech. The recognizer and the speech engine live in the object's fields, and each new
 * call destroys or shuts down the previous one before creating its own, so only the latest
 * instance stays active. Results leave through optional lambdas that run on platform or OkHttp
 * callback threads. One lazily created session id is shared by every bot request for the lifetime
 * of the object.
 */
package tw.com.renritia.sdk.player.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import tw.com.renritia.sdk.player.model.BotResponse

internal object AudioUtils {
    /**
     * Kept so that the next recognizeSpeech call can destroy the previous recognizer before it
     * creates another.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    internal var recognizerIntent: Intent? = null
    /**
     * Created on the first callBotApi call and then sent unchanged as session_id in every later
     * request.
     */
    private val botSessionId: String by lazy { StringUtils.generateRandomSessionId() }
    private var ttsEngine: TextToSpeech? = null
    /**
     * Runs one recognition pass of at most about five seconds and passes only the top match to
     * callback, with its double quotes escaped. Errors are only logged, so callback is not invoked
     * when recognition fails or hears nothing.
     */
    fun recognizeSpeech(context: Context, callback: ((String) -> Unit)? = null) {
        speechRecognizer?.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        speechRecognizer?.let {
            recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            // Specify that you want a free-form language model.
            recognizerIntent?.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
    // Locale.TAIWAN gives the tag "zh-TW", so the recognizer works in Traditional Chinese whatever
    // the device locale is.
    recognizerIntent?.putExtra(
        RecognizerIntent.EXTRA_LANGUAGE,                Locale.TAIWAN.toLanguageTag())
    // SpeechRecognizer must be driven from the main thread, and the coroutine also lets the delay
    // below run without blocking.
    CoroutineScope(Dispatchers.Main).launch {
        it.startListening(recognizerIntent)
        it.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                Toast.makeText(context, "開始收音", Toast.LENGTH_SHORT).show()
            }

            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}

            override fun onError(error: Int) {
                val errorMessage = when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> {
                        // 音訊錄製出錯
                        "Audio recording error"
                    }
                    SpeechRecognizer.ERROR_CLIENT -> {
                        // 客戶端錯誤
                        "Client side error"
                    }
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        // 權限不足
                        "Insufficient permissions"
                    }
                    SpeechRecognizer.ERROR_NETWORK -> {
                        // 網絡錯誤
                        "Network error"
                    }
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                        // 網絡連接超時
                        "Network timeout"
                    }
                    SpeechRecognizer.ERROR_NO_MATCH -> {
                        // 沒有匹配結果
                        "No match"
                    }
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                        // 識別服務正忙
                        "RecognitionService busy"
                    }
                    SpeechRecognizer.ERROR_SERVER -> {
                        // 伺服器錯誤
                        "Error from server"
                    }
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                        // 沒有輸入語音
                        "No speech input"
                    }
                    else -> "Unknown error"
                }
                Log.d("SpeechRecognition", "onError: $errorMessage")
            }

            override fun onResults(results: Bundle?) {
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // Escaping turns say "hi" into say \"hi\", so the text can be dropped straight
                // into the hand-built JSON template in callBotApi without breaking its string
                // quotes.
                matches?.firstOrNull()?.let { callback?.invoke(it.replace("\"","\\\"")) }
            }

            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // After 5000 ms stopListening ends capture, and the recognizer then reports whatever it
        // heard through onResults or onError.
        delay(5000)
        it.stopListening()
    }
        }
    }


    /**
     * Posts the question asynchronously and, on a 2xx reply, parses the body with Gson into a
     * BotResponse that is handed to callback on OkHttp's worker thread. A transport failure is
     * only printed, and a non-2xx status throws inside onResponse, so callback is not called in
     * either case.
     */
    fun callBotApi(q: String, promptId: Int, callback: ((BotResponse) -> Unit)? = null) {
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        // Values are inserted as raw text, so q must already have its double quotes escaped, as
        // recognizeSpeech does.
        val requestPayload = """
    {
        "question": "$q",
        "prompt_id": $promptId,
        "language": "zh-tw",
        "session_id": "$botSessionId"
    }
    """.trimIndent()

        val requestBody: RequestBody =
            RequestBody.create(JSON,requestPayload)
        Log.i("BotRequest", "Send with token: $requestPayload")

        val request: Request = Request.Builder()
            .url("https://bot.arplayer.example/api/v1/chats")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .post(requestBody)
            .build()


        // A new client is built for every request.
        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Dead $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body even when the status check below throws.
                response.use {
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val body = response.body?.string()
                    val gson = Gson()
                    callback?.invoke(gson.fromJson(body,BotResponse::class.java))
                }
            }
        })
    }

    /**
     * Speaks aiResponseText with a fresh engine. Because the engine starts asynchronously, the
     * speech happens in its init listener, and only after a successful start and a usable
     * language.
     */
    fun textToSpeech(aiResponseText: String, context: Context) {
        // Shutting down the old engine stops any speech still playing before the new one is
        // created.
        ttsEngine?.shutdown()
        ttsEngine = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Uses the device's default locale, not the zh-TW locale that recognition and the
                // bot request use.
                val result = ttsEngine?.setLanguage(Locale.getDefault())
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    println("error textToSpeech")
                } else {
                    // QUEUE_FLUSH drops anything still queued on this engine and speaks this text
                    // right away.
                    ttsEngine?.speak(aiResponseText, TextToSpeech.QUEUE_FLUSH, null, "")
                }
            }
        }
    }
}
