/*
 * Completes downloadZip. The zip keeps the last path segment of its URL as file name under
 * filePath and is unpacked into filePath/<sceneId>; the scene JSON read from there has its texture
 * names mapped to the unpacked files before Gson parses it, as loadScene does, on OkHttp's thread.
 * The progress view shows its final phase while unpacking and is dismissed on the main thread
 * before result gets the ArScenes there; on a failure or an unsuccessful status it is only
 * dismissed and the error logged. The listener, if any, gets the zip's path once it is written.
 */
package tw.com.renritia.sdk.player.ar

import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.buffer
import okio.sink
import tw.com.renritia.sdk.player.model.ArScenes
import tw.com.renritia.sdk.player.model.ProgressResponseBody
import tw.com.renritia.sdk.player.nodes.view.ProgressHelperView
import tw.com.renritia.sdk.player.util.FileUtils

class DownloadZipCallback(
    private val progressView: ProgressHelperView,
    private val assetsUrl: String,
    private val filePath: String?,
    private val sceneId: Int?,
    private val attachmentDownloadListener: ProgressResponseBody.OnAttachmentDownloadListener?,
    private val result: (ArScenes) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LiGPlayerSDK", "Download failed: $e")
        MainScope().launch { progressView.dismissDialog() }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                Log.e("LiGPlayerSDK", "Download failed with code ${response.code} and message ${response.message}")
                MainScope().launch { progressView.dismissDialog() }
                return
            }
            val file = File(filePath, assetsUrl.split("/").last())
            val sink = file.sink().buffer()
            sink.writeAll(response.body!!.source())
            sink.close()
            attachmentDownloadListener?.onAttachmentDownloadedFinished(file.path)

            MainScope().launch { progressView.showLottieLoading() }
            FileUtils.unzipAssets(file.path, filePath + '/' + sceneId)
            val json = FileUtils.readSceneJsonFile(filePath + '/' + sceneId)
            val gsonString = FileUtils.getMappedString(json, filePath + '/' + sceneId)
            val arScenes = Gson().fromJson(gsonString, ArScenes::class.java)

            MainScope().launch {
                progressView.dismissDialog()
                result(arScenes)
            }
        }
    }
}
