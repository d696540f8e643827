/*
 * Holds the shared state of an AR session built on Sceneform and drives it. OkHttp calls fetch a
 * coordinate system with its scene list, then either a scene's asset zip or its JSON, and Gson
 * turns the result into a LiGScene that load attaches around the origin anchor. The coordinate
 * system fetched by load(lightId, ...) is the table that loadScene and downloadZip look into.
 * accessToken and the userToken set by registerUser sign the later requests. unloadScene stops
 * jobs and navigation, releases the node trees under origin and hiddenNodeParent, and records the
 * outgoing scene id so revertToLastScene can return to it. A Bluetooth broadcast receiver turns
 * incoming data into a synthetic tap at the view's centre.
 */
package tw.com.renritia.sdk.player.ar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import androidx.activity.result.ActivityResultLauncher
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.buffer
import okio.sink
import tw.com.renritia.sdk.player.feature.Navigator
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.model.ArScenes
import tw.com.renritia.sdk.player.model.BotResponse
import tw.com.renritia.sdk.player.model.CoordinateSystem
import tw.com.renritia.sdk.player.model.CoordinateSystemResponse
import tw.com.renritia.sdk.player.model.Game
import tw.com.renritia.sdk.player.model.LightenARUser
import tw.com.renritia.sdk.player.model.ProgressResponseBody
import tw.com.renritia.sdk.player.model.RegisterUserResponse
import tw.com.renritia.sdk.player.model.RetryInterceptor
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.LiGBaseNode
import tw.com.renritia.sdk.player.nodes.bluetooth.BluetoothHelperActivity
import tw.com.renritia.sdk.player.nodes.view.ProgressHelperView
import tw.com.renritia.sdk.player.util.FileUtils
import tw.com.renritia.sdk.player.util.HttpUtils

/**
 * All scene, token and listener state lives on the instance, so code that must see the same scene
 * has to use the same instance, normally sharedInstance.
 */
class SceneFormContext {

    companion object {
        val sharedInstance = SceneFormContext()
    }

    /**
     * Runs on the main dispatcher, as Sceneform expects scene changes on the main thread. It
     * expects ligScene to be set already; otherwise both scene calls are skipped. The navigation
     * branch runs only when the fetched coordinate system carries navigation data, and it roots
     * the navigator at origin so its map shares the scene's frame, and hands it the view's camera.
     */
    fun load(context: Context) {
        MainScope().launch {
            // The callback is installed before attach, so it is already in place when the scene
            // reports that it has loaded.
            ligScene?.onSceneLoaded = SceneLoadedCallback(this@SceneFormContext)
            ligScene?.attach(context, this@SceneFormContext)

            coordinateSystem?.navigation?.let { navigation ->
                Navigator.rootNode = origin
                Navigator.camera = sceneView?.scene?.camera
                Navigator.loadMap(navigation)
            }
        }
    }

    /**
     * Coroutine jobs started for the current scene. unloadScene cancels every one and empties the
     * list, so a job added here will not outlive its scene.
     */
    internal val jobs = mutableListOf<Job>()

    /**
     * Token stored by registerUser. userProfile, callGameAPI, gamesReset and logsAPI send it as
     * their bearer token, so they must run after registration has completed.
     */
    internal var userToken: String? = null

    /**
     * Besides tearing down the scene, drops both the user token and the coordinate system.
     * load(lightId, ...) and registerUser must therefore run again before scenes can be looked up
     * or user calls made.
     */
    fun unload() {
        unloadScene()

        userToken = null
        coordinateSystem = null
    }

    /**
     * Set only by unloadScene, from the scene being removed; it stays null until a scene has been
     * unloaded.
     */
    private var lastSceneId: Int? = null
    /**
     * Does nothing without a configured sceneView, because the new scene is attached using that
     * view's context. It tries the asset zip first through loadScene, which returns null when the
     * id is not in coordinateSystem.scenes, and then falls back to the scene JSON from the server.
     * Both loaders suspend, so load runs only after the network work is done.
     */
    internal fun switchToScene(sceneId: Int) {
        val arSceneView = sceneView ?: return
        MainScope().launch {
            // Unloading first records the outgoing scene id in lastSceneId and empties origin
            // before the new nodes arrive.
            unloadScene()
            // The loaders read the response bodies, so they run off the main thread. A failed zip
            // load falls back to the server, and a failed server load leaves no scene.
            ligScene = withContext(Dispatchers.IO) {
                runCatching { loadScene(sceneId) }.getOrNull() ?: runCatching { loadSceneFromServer(sceneId) }.getOrNull()
            }
            load(arSceneView.context)
        }
    }

    /**
     * switchToScene unloads the current scene first, so each revert also records the scene being
     * left. With scene 5 shown, switching to 7 stores 5. Reverting then loads 5 and stores 7, so
     * repeated reverts alternate between the two scenes.
     */
    internal fun revertToLastScene() {
        lastSceneId?.let {
            switchToScene(it)
        }
    }

    /**
     * Order matters here. Jobs, the periodic triggers among them, stop first, so nothing touches
     * nodes while they are released. lastSceneId is read from ligScene before ligScene is cleared.
     */
    fun unloadScene() {
        jobs.forEach {
            it.cancel()
        }
        jobs.clear()

        Navigator.stop()

        // callOnHierarchy visits the node and all its descendants. Each visited node is detached
        // from origin and, when it is an ArBaseNode, released.
        origin.callOnHierarchy { child ->
            origin.removeChild(child)
            (child as? ArBaseNode)?.release()
        }
        origin.callOnHierarchy { }

        // Nodes parked under hiddenNodeParent get the same teardown, so they are released as well.
        hiddenNodeParent.callOnHierarchy { child ->
            hiddenNodeParent.removeChild(child)
            (child as? ArBaseNode)?.release()
        }
        hiddenNodeParent.callOnHierarchy { }


        // With the map null, findLiGNode returns null for every id until a new scene fills it.
        ligNodeMap = null

        lastSceneId = ligScene?.scene?.sceneID
        ligScene = null
        // Detaches the anchor from the Sceneform scene, while the same AnchorNode object stays in
        // origin for reuse.
        sceneView?.scene?.removeChild(origin)
    }

    /**
     * Maps a LiG id to the built node for that element. It is read by findLiGNode and
     * visibilityCheckWith.
     */
    var ligNodeMap: Map<Int, ArBaseNode>? = null

    /**
     * A second root besides origin, whose descendants are released on every unloadScene.
     */
    internal var hiddenNodeParent = Node()

    /**
     * Root that scene nodes are placed under. Navigator uses it as its root, and
     * repositionSceneToCamera and revertOrigin move it.
     */
    var origin: AnchorNode = AnchorNode()

    var ligScene: LiGScene? = null
    var sceneView: ArSceneView? = null

    /**
     * Result of load(lightId, ...). Its scenes list is what loadScene searches by id and what
     * downloadZip indexes by position.
     */
    var coordinateSystem: CoordinateSystem? = null
    /**
     * Token for the scene and coordinate-system requests. load, loadScenes and
     * registerUser(String) return early without it, and loadSceneFromServer throws.
     */
    var accessToken: String? = null
    var gameListener: ((Game) -> Unit)? = null

    var uiActionListener: ((String) -> Unit)? = null
    var uiShowPhotoFrame: ((Int) -> Unit)? = null
    var actionListener: ((LiGBaseNode, ArActionModel) -> Unit)? = null

    var panoramaActionListener: ((title: String?, imageUri: String) -> Unit)? = null

    /**
     * The setter forwards every assignment, including null, to Navigator, so the listener reaches
     * navigation whenever it is set.
     */
    var onPositionChanged: ((distance: Float, close: Boolean) -> Unit)? = null
        set(value) {
            field = value
            Navigator.onPositionChanged = value
        }
    var onSceneLoaded: (() -> Unit)? = null
    var sceneWillReplace: (() -> Unit)? = null

    var botResponseListener: ((BotResponse) -> Unit)? = null

    var gaBtnClickListener: ((String) -> Unit)? = null
    /**
     * Must run before switchToScene, which returns early while sceneView is null. The camera is
     * handed to Navigator here when navigation data exists, and again by load(context).
     */
    fun configureSceneView(view: ArSceneView) {
        sceneView = view

        coordinateSystem?.navigation?.let {
            Navigator.camera = sceneView?.scene?.camera
        }

        // Applies ConfigureSceneViewAction to every element of the current scene; with no scene
        // loaded, nothing happens.
        ligScene?.forEach(ConfigureSceneViewAction(view))
    }

    /**
     * Returns null both when no scene is loaded and when the id has no built node.
     */
    internal fun findLiGNode(ligId: Int): ArBaseNode? {
        return ligNodeMap?.get(ligId)
    }

    /**
     * On API 33 and above, the receiver is registered as not exported, so other apps' broadcasts
     * do not reach it; older versions use the plain overload. Every call registers
     * mGattUpdateReceiver again, then starts BluetoothHelperActivity through the caller's
     * launcher.
     */
    fun launchBluetoothActivity(context: Context, resultLauncher: ActivityResultLauncher<Intent>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(
                mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                Context.RECEIVER_NOT_EXPORTED
            )
        else
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())

        val intent = Intent(context, BluetoothHelperActivity::class.java)
        resultLauncher.launch(intent)
    }

    /**
     * Lists the four actions that mGattUpdateReceiver handles. The strings must match exactly
     * those used by the broadcasting side.
     */
    fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        return intentFilter
    }
    /**
     * Only the data-available action does anything: each such broadcast fires one synthetic tap.
     * The other three actions are accepted and ignored.
     */
    val mGattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {}
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {}
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {}
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.e(SceneFormContext::class.simpleName, "Shot!!!")
                    shot(context)
                }
            }
        }
    }

    /**
     * Simulates a tap at the centre of sceneView by dispatching a down event and an up event at
     * the same point, so the view's own touch handling runs. For a 1080 by 1920 view the tap lands
     * at (540, 960); integer division drops the half pixel for odd sizes. Does nothing below API
     * 30 or without a scene view.
     */
    private fun shot(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val downTime = SystemClock.uptimeMillis()
            // Both events share downTime and an event time 100 ms after it.
            val eventTime = SystemClock.uptimeMillis() + 100
            sceneView?.let {
                val x = sceneView!!.width / 2
                val y = sceneView!!.height / 2

                val downMotionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x.toFloat(),
                    y.toFloat(),
                    0
                )
                // Dispatch touch event to view
                sceneView?.dispatchTouchEvent(downMotionEvent)

                val upMotionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    x.toFloat(),
                    y.toFloat(),
                    0
                )
                sceneView?.dispatchTouchEvent(upMotionEvent)

                // Events from MotionEvent.obtain are pooled, so they are recycled once dispatched
                // and must not be used afterwards.
                downMotionEvent.recycle()
                upMotionEvent.recycle()
            }
        }
    }

    /**
     * Pairs with launchBluetoothActivity and must use the same context. Android throws
     * IllegalArgumentException when the receiver is not registered there.
     */
    fun unregisterReceiver(context: Context) {
        context.unregisterReceiver(mGattUpdateReceiver)
    }


    /**
     * Returns without calling result when accessToken is null. The callback runs on an OkHttp
     * worker thread, so result is called off the main thread. On network failure the error is only
     * printed and result is never called, nor is it on an error status or an empty body.
     */
    fun load(lightId: Long, locale: String?, result: (CoordinateSystem?) -> Unit) {
        val coordToken: String = this.accessToken ?: return

        val req = Request.Builder()
            .url("https://api.renritia.com.tw/api/v3/ar_objects/?light_id=$lightId&locale=$locale")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $coordToken")
            .build()

        val client = OkHttpClient()

        val call = client.newCall(req)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Dead $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()

                val cr = Gson().fromJson(json, CoordinateSystemResponse::class.java)
                // An error status or an empty body is dropped as a network failure is, so the
                // stored coordinate system stays and result is not called.
                if (!response.isSuccessful || cr == null) return

                // The coordinate system is stored before result runs, so code inside result can
                // already call loadScene or downloadZip. It replaces any earlier one, including
                // one whose scenes are currently shown.
                coordinateSystem = cr.coordinateSystem



                result(coordinateSystem)
            }
        })


    }

    /**
     * Follows the same token rule as load(lightId, ...). The network interceptor wraps each
     * response body in ProgressResponseBody, so reading the body reports progress. Parsing and
     * calling result are left to LoadScenesCallback.
     */
    fun loadScenes(lightId: Long, locale: String?, result: (CoordinateSystem) -> Unit) {
        val coordToken: String = this.accessToken ?: return

        val req = Request.Builder()
            .url("https://api.renritia.com.tw/api/v3/lights/$lightId/scenes?locale=$locale")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $coordToken")
            .build()

        val client = OkHttpClient()
            .newBuilder()

            // add interceptors
            .addNetworkInterceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body!!))
                    .build()
            }

            .build()
        val call = client.newCall(req)

        call.enqueue(LoadScenesCallback(this, result))
    }

    /**
     * Downloads the asset zip for the scene at scenePosition, which is a list index and not a
     * scene id. The !! calls throw when coordinateSystem or its scenes are missing. The method
     * returns before showing any dialog when that scene has no assets URL. DownloadZipCallback
     * receives the target directory, scene id and listener to finish the download.
     */
    fun downloadZip(scenePosition: Int, context: Context, attachmentDownloadListener: ProgressResponseBody.OnAttachmentDownloadListener? = null, result: (ArScenes) -> Unit) {
        val filePath = context.filesDir?.path
        val assetsUrl = coordinateSystem?.scenes?.get(scenePosition)!!.assets_url
        val sceneId = coordinateSystem?.scenes?.get(scenePosition)!!.sceneID
        if (assetsUrl == null) return
        val req = Request.Builder()
            .url(assetsUrl)
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .build()

        val progressView = ProgressHelperView()
        // Shows the dialog starting at 0% only when it is not already visible. The same view then
        // goes, with the optional listener, into ProgressResponseBody so it can be updated as
        // bytes arrive.
        if (!progressView.isDialogVisible()) {
            progressView.showDialog(context, "0%")
        }
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .addNetworkInterceptor {
                val originalResponse = it.proceed(it.request())
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body!!, attachmentDownloadListener, progressView))
                    .build()
            }.build()

        val call = client.newCall(req)

        call.enqueue(DownloadZipCallback(progressView, assetsUrl, filePath, sceneId, attachmentDownloadListener, result))
    }

    /**
     * Posts the user id as reference_key, signed with the token passed in. On a successful
     * response, it stores the returned token in userToken for later user calls. A failure is only
     * printed and leaves userToken unchanged. Because the body is a form, OkHttp sends the body's
     * form content type in place of the Content-type header set below.
     */
    @Deprecated(message = "Please use registerUser(String, String) instead. `accessToken` is moved to `scannerToken`")
    fun registerUser(userId: String, accessToken: String) {
        val requestBody = FormBody.Builder()
            .add("reference_key", userId)
            .build()

        val req = Request.Builder()
            .url("https://api.lightgen.space/api/v3/ext_sign_up")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()

        val client = OkHttpClient()

        val call = client.newCall(req)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Dead $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()

                val cr = Gson().fromJson(json, RegisterUserResponse::class.java)
                // An error status or an empty body leaves userToken unchanged.
                if (!response.isSuccessful || cr == null) return

                userToken = cr.token
            }
        })
    }

    /**
     * Sends the same request as the deprecated overload but signs it with the stored accessToken,
     * and skips it entirely when that token is null. userToken is set later on an OkHttp thread,
     * so calls that need it must wait for this request to finish.
     */
    fun registerUser(userId: String) {
        val coordToken: String = accessToken ?: return

        val requestBody = FormBody.Builder()
            .add("reference_key", userId)
            .build()

        val req = Request.Builder()
            .url("https://api.lightgen.space/api/v3/ext_sign_up")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $coordToken")
            .post(requestBody)
            .build()

        val client = OkHttpClient()

        val call = client.newCall(req)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Dead $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()

                val cr = Gson().fromJson(json, RegisterUserResponse::class.java)
                // An error status or an empty body leaves userToken unchanged.
                if (!response.isSuccessful || cr == null) return

                userToken = cr.token
            }
        })
    }
    /**
     * Uses userToken, so it only works after registerUser has stored one. UserProfileCallback
     * handles the response and passes a LightenARUser to onSuccess.
     */
    fun userProfile(onSuccess: ((LightenARUser) -> Unit)) {
        val req = Request.Builder()
            .url("https://api.lightgen.space/api/v3/user_profile")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $userToken")
            .build()

        val client = OkHttpClient()

        val call = client.newCall(req)

        call.enqueue(UserProfileCallback(onSuccess))
    }
    /**
     * RetryInterceptor, constructed with 3, is added as an application interceptor, so it wraps
     * the whole call. The AR object id goes as a form field, and CallGameApiCallback gets this
     * instance along with onSuccess.
     */
    fun callGameAPI(arObjectId: Int, onSuccess: ((Game) -> Unit)? = null) {
        val client = OkHttpClient.Builder()
            .addInterceptor(RetryInterceptor(3))
            .build()
        val requestBody = FormBody.Builder()
            .add("ar_object_id", arObjectId.toString())
            .build()

        val req = Request.Builder()
            .url("https://api.lightgen.space/api/v3/games")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $userToken")
            .post(requestBody)
            .build()

        val call = client.newCall(req)

        call.enqueue(CallGameApiCallback(onSuccess, this))
    }

    /**
     * Sends a DELETE with no body, signed with userToken. GamesResetCallback handles the response.
     */
    fun gamesReset() {
        val req = Request.Builder()
            .url("https://api.lightgen.space/api/v3/games/reset")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $userToken")
            .delete(null)
            .build()

        val client = OkHttpClient()

        val call = client.newCall(req)

        call.enqueue(GamesResetCallback())
    }

    /**
     * The JSON is built by string templating, which stays valid because obj_id is an Int. For 42
     * the body is {"log_type": "object_click", "obj_id": 42}.
     */
    fun logsAPI(obj_id: Int) {
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        val content = """
                {
                    "log_type": "object_click",
                    "obj_id": $obj_id
                }
                """.trimIndent()

        val requestBody = RequestBody.create(JSON, content)

        val req = Request.Builder()
            .url("https://api.lightgen.space/logs")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $userToken")
            .post(requestBody)
            .build()

        val client = OkHttpClient()

        val call = client.newCall(req)

        call.enqueue(LogsCallback())
    }

    /**
     * Builds the same request and does the same parsing as loadSceneFromServer, but with the token
     * passed in. It waits on HttpUtils.executeRequest, closes the response through use, and throws
     * on any non-success status.
     */
    @Deprecated(message = "Please use loadScene(Int) instead. `accessToken` is moved to `scannerToken`")
    private suspend fun loadScene(sceneId: Int, accessToken: String?): LiGScene? {
        val request = Request.Builder()
            .url("https://api.renritia.com.tw/api/v1/scenes/$sceneId")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .build()
        val client = OkHttpClient()

        val call = client.newCall(request)
        val response = HttpUtils.executeRequest(call) // Execute the request and wait for the response

        return response.use { response ->
            if (response.isSuccessful) {
                val jsonString = response.body?.string() ?: throw Exception("Invalid response. ${response.message}")
                val gson = Gson()
                // The TypeToken carries the target type for Gson, and asLiGScene yields the
                // returned LiGScene.
                val type = object : TypeToken<ArScenes>() {}.type
                val arScenes = gson.fromJson<ArScenes>(jsonString, type)
                 arScenes.asLiGScene()
            } else {
                throw Exception("Invalid response. ${response.message}")
            }
        }
    }

    /**
     * Load the scene with the given sceneId.
     */
    suspend fun loadScene(sceneId: Int): LiGScene? {
        // Finds the list index of the scene with this id. -1 remains when the id is absent or no
        // coordinate system is loaded, and the method then returns null, which makes switchToScene
        // fall back to the server.
        var mappingPosition = -1
        coordinateSystem?.scenes?.let { sceneList ->
            for (scene in sceneList) {
                if (scene.sceneID == sceneId) {
                    mappingPosition = coordinateSystem?.scenes?.indexOf(scene)!!
                }
            }
        }

        // Check if sceneId is valid or not
        if (mappingPosition == -1) return null

        // A listed scene must have an assets URL, because the !! calls throw otherwise. Files go
        // under the files directory of sceneView's context.
        val assetsUrl = coordinateSystem?.scenes?.get(mappingPosition)!!.assets_url
        val filePath = sceneView?.context?.filesDir?.path
        val request = Request.Builder()
            .url(assetsUrl!!)
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .build()

        val client = OkHttpClient()
            .newBuilder()

            // add interceptors
            .addNetworkInterceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body!!))
                    .build()
            }

            .build()

        val call = client.newCall(request)

        val response = HttpUtils.executeRequest(call) // Execute the request and wait for the response

        return response.use { response ->
            if (response.isSuccessful) {
                // The zip keeps the last path segment of its URL as file name and is unpacked into
                // a directory named after the scene id. For a URL ending in scene.zip and id 12,
                // filesDir/scene.zip is unpacked into filesDir/12. The scene JSON read from there
                // goes to FileUtils.getMappedString, together with that directory, before Gson
                // parses it.
                val urlSplit = assetsUrl.split("/")
                val zipFileName = urlSplit.last()

                val file = File(filePath, zipFileName)
                for (name in response.headers.names()) {
                    response.headers[name]
                }
                // Streams the body to disk through Okio rather than holding it in memory. The sink
                // is closed before unzipping, so the file is complete when it is read.
                val sink = file.sink().buffer()
                sink.writeAll(response.body!!.source())
                sink.close()

                FileUtils.unzipAssets(file.path, filePath + '/' + sceneId)
                val json = FileUtils.readSceneJsonFile(filePath + '/' + sceneId)
                val gsonString = FileUtils.getMappedString(json, filePath + '/' + sceneId)
                Gson().fromJson(gsonString, ArScenes::class.java).asLiGScene()
            } else {
                throw Exception("Invalid response. ${response.message}")
            }
        }
    }

    /**
     * Fetches the scene definition as JSON rather than as a zip. Throws when no accessToken is
     * set, when the status is not successful, or when the body is missing. These exceptions
     * propagate to the calling coroutine.
     */
    suspend fun loadSceneFromServer(sceneId: Int): LiGScene? {
        val coordToken: String = accessToken ?: throw Exception("No scanner token")

        val request = Request.Builder()
            .url("https://api.renritia.com.tw/api/v1/scenes/$sceneId")
            .header("Accept", "application/json")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $coordToken")
            .build()
        val client = OkHttpClient()

        val call = client.newCall(request)
        val response = HttpUtils.executeRequest(call) // Execute the request and wait for the response

        return response.use { response ->
            if (response.isSuccessful) {
                val jsonString = response.body?.string() ?: throw Exception("Invalid response. ${response.message}")
                val gson = Gson()
                val type = object : TypeToken<ArScenes>() {}.type
                val arScenes = gson.fromJson<ArScenes>(jsonString, type)
                arScenes.asLiGScene()
            } else {
                throw Exception("Invalid response. ${response.message}")
            }
        }
    }
    /**
     * Enables or disables each distance-limited node according to how far the camera is from it.
     * Only elements that are neither always visible nor hidden are checked, and elements without a
     * built node are left alone. The node's place in the world is used, or the element's configured
     * position before the node exists. For example, camera (0,0,3) and a node in the world at
     * (0,0,1) give a distance of 2. A visible distance of 2.5 then enables the node, and 1.5
     * disables it.
     */
    fun visibilityCheckWith(cameraPosition: Vector3) {
        ligScene?.forEach {
            if (!it.alwaysVisible() && !it.hidden()) {
                val ligNodeInScene = findLiGNode(it.id)
                val nodePosVector = ligNodeInScene?.worldPosition ?: it.position()
                val distance = Vector3.subtract(cameraPosition, nodePosVector).length()
                if (distance <= it.visibleDistance()) {
                    if (findLiGNode(it.id) != null) {
                        findLiGNode(it.id)?.isEnabled = true
                    }

                } else {
                    if (findLiGNode(it.id) != null) {
                        findLiGNode(it.id)?.isEnabled = false
                    }
                }
            }
        }
    }

    /**
     * Origin pose saved by repositionSceneToCamera, then restored and cleared by revertOrigin.
     */
    private var lastPosition: Vector3? = null
    private var lastRotation: Quaternion? = null
    /**
     * Does nothing until ARCore has a frame. Each call overwrites the saved pose, so two calls in
     * a row lose the pose from before the first.
     */
    internal fun repositionSceneToCamera() {
        // Moves the scene origin half a unit in front of the camera, facing it; the previous pose is kept for revertOrigin
        sceneView?.arFrame?.camera?.let { camera ->
            lastPosition = origin.worldPosition
            lastRotation = origin.worldRotation

            // ARCore cameras look along their local -Z, so the pose's z axis points backwards and
            // scaling it by -0.5 moves half a metre forward. A camera at (0,1,0) looking down
            // world -Z gives (0,1,-0.5).
            val initialPosition = Vector3(camera.pose.tx(), camera.pose.ty(), camera.pose.tz())
            val initialForward = Vector3(camera.pose.zAxis[0], camera.pose.zAxis[1], camera.pose.zAxis[2])
            val newPosition = Vector3.add(initialPosition, initialForward.scaled(-0.5f))
            origin.worldPosition = newPosition

            // The negated z axis is the camera's viewing direction. lookRotation combines it with
            // world up, so the result follows the camera's pitch as well as its heading.
            val newForward = initialForward.negated()
            val initialRotation = Quaternion.lookRotation(newForward, Vector3.up())
            origin.worldRotation = initialRotation
        }
    }

    /**
     * MainScope().run only runs the block in place on the calling thread; nothing is launched. The
     * pose is restored only when both values were saved, and both are then cleared, so a second
     * call does nothing.
     */
    internal fun revertOrigin() {
        MainScope().run {
            if (lastPosition != null && lastRotation != null) {
                origin.worldPosition = lastPosition
                origin.worldRotation = lastRotation

                lastPosition = null
                lastRotation = null
            }
        }
    }
}
