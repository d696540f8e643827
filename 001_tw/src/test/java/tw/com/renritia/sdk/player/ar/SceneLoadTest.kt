/*
 * Checks that a scene fetched from the server ends up as nodes in an ArSceneView. The JSON and
 * credentials are written to a temporary folder that LocalServer then serves. A fresh
 * SceneFormContext is built here rather than a shared one. The test calls configureSceneView, then
 * loadSceneFromServer, then load, then idles the main looper, and its assertions follow that
 * order: first the parsed scene and request, then the attached nodes, then the credential token. A
 * last part feeds ParseCredentialsCallback a hand-built answer.
 */
package tw.com.renritia.sdk.player.ar

import android.os.Looper
import com.google.ar.sceneform.ArSceneView
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServer
import tw.com.renritia.sdk.player.nodes.ArBallNode
import tw.com.renritia.sdk.player.nodes.ArCylinderNode
import tw.com.renritia.sdk.player.nodes.ArFloorNode

@RunWith(RobolectricTestRunner::class)
class SceneLoadTest {
    /**
     * Each test gets a new empty folder, which becomes LocalServer's data root.
     */
    @get:Rule val tmp = TemporaryFolder()

    // P2: a scene from the server becomes a LiGScene; load attaches its nodes under origin in the view's scene,
    // logs in to its credential, fills ligNodeMap and fires onSceneLoaded; a login answer without a token stores none.
    @Test fun sceneFromServerIsAttachedUnderOrigin() {
        val data = tmp.root
        data.resolve("scenes").mkdirs()
        // Object 1 holds child 2, and object 3 sits at x 1. The checks below expect model type 2
        // to build a ball, 4 a cylinder and 10 a floor. The "farm" credential logs in as u1 with
        // password p1.
        data.resolve("scenes/7.json").writeText("""{"scene_id":7,"ar_objects":[
            {"id":1,"model":{"type":2,"fields":{"radius":0.5}},"children":[{"id":2,"model":{"type":4}}]},
            {"id":3,"location":{"x":1},"model":{"type":10}}],
            "credentials":{"farm":{"url":"https://api.vendor.example/cred/login","id":"u1","pwd":"p1"}}}""")
        // The server's credential table accepts u1 with p1, so the login started by load can
        // produce a token.
        data.resolve("credentials.json").writeText("""{"u1":{"pwd":"p1","data":{}}}""")
        LocalServer.start(data)

        val app = RuntimeEnvironment.getApplication()
        // The token must be set before the fetch, because the scene request carries it as a Bearer
        // header.
        val player = SceneFormContext().apply { accessToken = "scanner-token" }
        val view = ArSceneView(app)
        var loaded = false
        player.onSceneLoaded = { loaded = true }
        player.configureSceneView(view)

        // loadSceneFromServer suspends, so runBlocking waits for it; the result must sit in
        // ligScene before load(app) reads it.
        player.ligScene = runBlocking { player.loadSceneFromServer(7) }
        val scene = player.ligScene!!
        // Children are flattened right after their parent: 1, then its child 2, then 3.
        assertEquals(listOf(1, 2, 3), scene.arObjects.map { it.id })
        assertEquals("Bearer scanner-token", LocalServer.requests("/api/v1/scenes/7").single()["authorization"])

        player.load(app)
        // Runs anything load queued on the main looper before the node checks.
        shadowOf(Looper.getMainLooper()).idle()

        val (ball, cylinder, floor) = scene.arObjects.map { it.node }
        assertTrue(ball is ArBallNode && cylinder is ArCylinderNode && floor is ArFloorNode)
        assertSame(player.origin, ball.parent)
        assertSame(ball, cylinder.parent)
        assertSame(player.origin, floor.parent)
        // Location x 1 is kept relative to origin, the parent.
        assertEquals(1f, floor.localPosition.x, 0f)
        assertTrue(listOf(ball, cylinder, floor).all { it.renderable != null })
        assertSame(view.scene, player.origin.scene)
        assertEquals(setOf(1, 2, 3), player.ligNodeMap!!.keys)
        assertSame(cylinder, player.findLiGNode(2))
        assertTrue(loaded)

        // The login answer arrives off the test thread, so this polls for up to 5 s of real time.
        val deadline = System.currentTimeMillis() + 5000
        while (scene.tokenFromCred("farm") == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNotNull(scene.tokenFromCred("farm"))

        // a 2xx login answer whose d reports an error stores no token
        val call = OkHttpClient().newCall(Request.Builder().url("https://api.vendor.example/cred/login").build())
        // A 200 answer is built by hand, so nothing goes over the network.
        val answer = Response.Builder().request(call.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body("""{"d":"error: wrong password"}""".toResponseBody()).build()
        // The callback is called directly for a new credential name; the error in d leaves "other"
        // without a token.
        ParseCredentialsCallback(Gson(), scene, "other").onResponse(call, answer)
        assertNull(scene.tokenFromCred("other"))
    }
}
