package tw.com.renritia.sdk.player.ar

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServer
import tw.com.renritia.sdk.player.model.CoordinateSystem

/** Scenes the tests write, served by the replacement server and loaded into the shared player; a UI action records its name. */
abstract class EventsFixture {
    @get:Rule val tmp = TemporaryFolder()
    val app get() = RuntimeEnvironment.getApplication()
    val player = SceneFormContext.sharedInstance
    val said = CopyOnWriteArrayList<String>()
    lateinit var view: LiGArSceneView
    val data: File get() = tmp.root

    fun obj(id: Int, model: String, vararg events: String, at: String = "\"z\":-2", extra: String = "") =
        """{"id":$id,"location":{$at},"model":$model,"events":[${events.joinToString(",")}]$extra}"""
    fun ball(id: Int, vararg events: String, at: String = "\"z\":-2", fields: String = "", extra: String = "") =
        obj(id, """{"type":2,"fields":{"radius":0.5$fields}}""", *events, at = at, extra = extra)
    fun ev(type: Int, vararg actions: String, values: String = "{}") = """{"id":$type,"values":$values,"actions":[${actions.joinToString(",")}]}"""
    fun act(code: Int, values: String = "") = """{"id":$code,"values":{$values}}"""
    /** After the default group (9999) unless told otherwise. */
    fun ui(name: String, group: Int = 10000) = act(26, """"name":"$name","group":$group""")

    /** Serves each scene as scenes/<id>.json, loads the first one from the server, attaches it and lets frames run. */
    fun start(vararg scenes: Pair<Int, String>, navigation: String? = null) {
        data.resolve("scenes").mkdirs()
        scenes.forEach { (id, objects) -> data.resolve("scenes/$id.json").writeText("""{"scene_id":$id,"ar_objects":[$objects]}""") }
        LocalServer.start(data)
        player.accessToken = "scanner-token"
        player.uiActionListener = { said += it }
        navigation?.let { player.coordinateSystem = Gson().fromJson("""{"scenes":[],"navigation":$it}""", CoordinateSystem::class.java) }
        view = LiGArSceneView(app).apply { layout(0, 0, 1000, 1000) }
        player.configureSceneView(view)
        player.ligScene = runBlocking { player.loadSceneFromServer(scenes[0].first) }
        player.load(app)
        until { player.ligNodeMap != null }
        view.resume()
    }

    fun node(id: Int) = player.findLiGNode(id)!!
    /** Touches these nodes through their TOUCH event. */
    fun fire(vararg ids: Int) = ids.forEach { node(it).onClickListener!!(node(it)) }
    fun tap(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, it, x, y, 0))
    }

    /** Moves Robolectric's clock by ms in frame steps, giving the coroutine threads time between steps. */
    fun pump(ms: Long) {
        var t = 0L
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(2); t += 16 } while (t < ms)
    }

    /** Pumps until cond holds, failing after that many seconds of real time. */
    fun until(seconds: Int = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) { check(System.currentTimeMillis() < end) { "condition not met in ${seconds}s" }; pump(16) }
    }

    @After fun unload() {
        if (::view.isInitialized) view.pause()
        player.unload()
        player.apply { uiActionListener = null; uiShowPhotoFrame = null; panoramaActionListener = null; actionListener = null }
        player.apply { gameListener = null; botResponseListener = null; sceneWillReplace = null; gaBtnClickListener = null; onPositionChanged = null }
    }
}
