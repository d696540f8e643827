/*
 * Runtime form of one ArScenes. Its objects are wrapped as ArObjectModel, each child listed after
 * its parent. attach builds every object's node on the main thread, hangs children under their
 * parent's node and top-level objects under the context's origin, puts origin into the scene
 * view's scene, logs in to the scene's credentials and then reports the scene through
 * onSceneLoaded. The tokens those logins return are kept in credStore by credential name.
 */
package tw.com.renritia.sdk.player.ar

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tw.com.renritia.sdk.player.model.ArModelEnum
import tw.com.renritia.sdk.player.model.ArObject
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.model.ArScenes

class LiGScene(val scene: ArScenes) {

    /**
     * A scene holding just these objects' records (with their children), as CoordinateSystem builds it.
     */
    constructor(objectModels: List<ArObjectModel>) : this(ArScenes(arObjects = ArrayList(objectModels.map { it.arObject })))

    /**
     * Every object with the object it hangs under (null at the top), parents before children.
     */
    private val tree = ArrayList<Pair<ArObjectModel, ArObjectModel?>>().apply {
        fun addTree(arObject: ArObject, parent: ArObjectModel?) {
            val model = ArObjectModel(arObject)
            add(model to parent)
            // a sphere polyhedron 2 builds its children itself, on its rings
            if (model.arObject.model?.type != ArModelEnum.NEW_POLYHEDRON2.type) model.children().forEach { addTree(it, model) }
        }
        scene.arObjects?.forEach { addTree(it, null) }
    }

    /**
     * All objects of the scene, children included; their nodes exist once attach has run.
     */
    val arObjects: List<ArObjectModel> = tree.map { it.first }

    /**
     * Credential name to the token its login returned, filled by ParseCredentialsCallback on
     * OkHttp's threads.
     */
    val credStore: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Called at the end of attach, once every node is in place.
     */
    var onSceneLoaded: ((LiGScene) -> Unit)? = null

    suspend fun attach(context: Context, sceneContext: SceneFormContext) {
        tree.forEach { (model, parent) ->
            model.buildARNode(context)
            model.node.setParent(parent?.node ?: sceneContext.origin)
        }
        sceneContext.sceneView?.scene?.addChild(sceneContext.origin)

        login()

        onSceneLoaded?.invoke(this)
    }

    fun forEach(action: (ArObjectModel) -> Unit) {
        arObjects.forEach(action)
    }

    /**
     * Null until the login for that credential has answered.
     */
    fun tokenFromCred(cred: String): String? {
        return credStore[cred]
    }

    /**
     * Posts each credential's id and pwd, with its additional pairs, as a JSON object to the
     * credential's url; the answer's token lands in credStore under the credential's name.
     */
    private fun login() {
        val gson = Gson()
        scene.credentials?.forEach { (credName, credential) ->
            val url = credential.url ?: return@forEach
            val content = mapOf("id" to credential.id, "pwd" to credential.pwd) + (credential.additionals ?: emptyMap())
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(gson.toJson(content).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()
            OkHttpClient().newCall(request).enqueue(ParseCredentialsCallback(gson, this, credName))
        }
    }
}
