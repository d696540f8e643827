/*
 * Tests the shared LiGPlayer.context through a whole light. The @Before step writes light 5 (which
 * lists only scene 12, packed with a photo in a zip), scene 7 and scene 8 as plain JSON, then
 * starts LocalServer on that folder. Because the context is shared across tests, setup unloads it
 * and resets the token and the onSceneLoaded counter. Most tests wait on that counter, idling the
 * main looper between checks while background loads finish. The tests cover fetching the
 * coordinate system, zip and server scene loading, the token rule, switching, reverting and
 * unloading, distance-based visibility and zip download progress.
 */
package tw.com.renritia.sdk.player.ar

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServer
import tw.com.renritia.sdk.player.LiGPlayer
import tw.com.renritia.sdk.player.model.ArScenes
import tw.com.renritia.sdk.player.model.CoordinateSystem
import tw.com.renritia.sdk.player.model.ProgressResponseBody
import tw.com.renritia.sdk.player.nodes.ArBallNode
import tw.com.renritia.sdk.player.nodes.ArPlaneWithSizeNode

@RunWith(RobolectricTestRunner::class)
class ScenesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same context object lives across all tests, so any state a test leaves must be cleared
     * in serve.
     */
    private val player = LiGPlayer.context
    /**
     * Counts onSceneLoaded calls. show and the waits compare against it to know a load has
     * finished.
     */
    private var loaded = 0

    // Light 5 lists scene 12, an asset zip holding its JSON and a photo; scenes 7 and 8 exist only as JSON.
    @Before fun serve() {
        val data = tmp.root
        listOf("lights", "scenes", "files").forEach { data.resolve(it).mkdirs() }
        // The answer lists scene 12 with an assets_url for files/12.zip on the server, plus one
        // object, id 3.
        data.resolve("lights/5.json").writeText("""{"scenes":[{"scene_id":12,
            "assets_url":"https://api.renritia.com.tw/files/12.zip","ar_objects":[{"id":3}]}],"map_url":"m","info_url":"i"}""")
        data.resolve("scenes/7.json").writeText("""{"scene_id":7,"ar_objects":[{"id":70,"model":{"type":2}}]}""")
        // Every ball sits at z 1 under its parent. visible_distance and is_ignore drive the
        // visibility test.
        fun ball(id: Int, distance: Float, ignore: Boolean = false, children: String = "") = """{"id":$id,"location":{"z":1},
            "children":[$children],"model":{"type":2,"fields":{"visible_distance":$distance,"is_ignore":$ignore}}}"""
        // Ball 1 is seen up to 2.5 and ball 2 up to 1.5. Ball 3 ignores distance, and its child 4
        // is seen up to 1.5.
        data.resolve("scenes/8.json").writeText("""{"scene_id":8,"ar_objects":[${ball(1, 2.5f)},${ball(2, 1.5f)},${ball(3, 1.5f, true, ball(4, 1.5f))}]}""")
        // The texture url "photo.png" is relative; the zip test expects it mapped to the unzipped
        // file.
        ZipOutputStream(data.resolve("files/12.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("scene.json"))
            zip.write("""{"scene_id":12,"ar_objects":[{"id":1,"model":{"type":5,"texture":{"url":"photo.png"}},
                "children":[{"id":2,"model":{"type":2}}]},{"id":3,"location":{"z":-1}}]}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.png"))
            ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", zip)
        }
        LocalServer.start(data)
        // Unloading first drops whatever the previous test left on the shared context.
        player.unload()
        player.accessToken = "scanner-token"
        player.onSceneLoaded = { loaded++ }
    }

    /**
     * Each round idles the main looper, then sleeps 10 ms so background threads can move. It fails
     * after 20 s of real time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun lightFiveWithView(): ArSceneView {
        val view = ArSceneView(app)
        player.configureSceneView(view)
        val got = LinkedBlockingQueue<CoordinateSystem>()
        // The callback may run on another thread, so a queue hands the system back. It must be the
        // same object the context now keeps.
        player.load(5, "en") { got.put(it!!) }
        assertSame(got.poll(10, SECONDS), player.coordinateSystem)
        return view
    }

    /**
     * Waits for the counter to grow, so the caller sees the scene attached before checking nodes.
     */
    private fun show(scene: LiGScene?) {
        val before = loaded
        player.ligScene = scene
        player.load(app)
        waitFor { loaded > before }
    }

    // P1: load and loadScenes fetch and keep the light's coordinate system; an unknown light's answer (404) calls back
    // nothing and keeps it.
    @Test fun coordinateSystemOfALight() {
        lightFiveWithView()
        val cs = player.coordinateSystem!!
        assertEquals(listOf(12), cs.scenes.map { it.sceneID })
        assertEquals(listOf(listOf(3)), cs.ligScenes.map { scene -> scene.arObjects.map { it.id } })
        // The recorded query shows the light id and locale were sent.
        assertEquals("light_id=5&locale=en", LocalServer.requests("/api/v3/ar_objects/").single()["query"])
        // Clearing the field makes loadScenes store it again. The fetched copy is compared by
        // equality, since it is a new object.
        player.coordinateSystem = null
        val got = LinkedBlockingQueue<CoordinateSystem>()
        player.loadScenes(5, "zh") { got.put(it) }
        assertEquals(cs, got.poll(10, SECONDS))
        assertEquals(cs, player.coordinateSystem)
        assertEquals("Bearer scanner-token", LocalServer.requests("/api/v3/lights/5/scenes").single()["authorization"])
        // No file exists for light 6, so this request gets a 404. It runs synchronously and its
        // answer goes straight to the callback.
        val unknown = OkHttpClient().newCall(Request.Builder().url("https://api.renritia.com.tw/api/v3/lights/6/scenes")
            .header("Authorization", "Bearer scanner-token").build())
        LoadScenesCallback(player) { got.put(it) }.onResponse(unknown, unknown.execute())
        assertTrue(got.isEmpty())
        val refused = LinkedBlockingQueue<Any>()
        // Nothing arrives within 2 s, and the earlier coordinate system stays in place.
        player.load(6, "en") { refused.put(it ?: "no system") }
        assertNull(refused.poll(2, SECONDS))
        assertEquals(cs, player.coordinateSystem)
    }

    // P2: a listed scene comes from its zip (textures mapped to the unzipped files, an object without a model
    // included); load attaches it under origin; configureSceneView moves it into a new view.
    @Test fun zipSceneIsAttachedUnderOrigin() {
        val view = lightFiveWithView()
        // Scene 12 is listed, so it comes from the downloaded zip, unpacked under filesDir/12.
        val scene = runBlocking { player.loadScene(12) }!!
        val photo = File(app.filesDir, "12/photo.png")
        assertTrue(photo.isFile)
        assertEquals(photo.path, scene.arObjects[0].textureUrl())
        show(scene)
        // Object 1 is a plane (type 5), 2 is its ball child, and 3 has no model but still gets a
        // node.
        val (plane, ball, plain) = scene.arObjects.map { it.node }
        assertTrue(plane is ArPlaneWithSizeNode && ball is ArBallNode)
        assertSame(player.origin, plane.parent)
        assertSame(plane, ball.parent)
        assertSame(player.origin, plain.parent)
        assertEquals(-1f, plain.localPosition.z, 0f)
        assertSame(view.scene, player.origin.scene)
        assertEquals(setOf(1, 2, 3), player.ligNodeMap!!.keys)
        // The plane's renderable appears only once its texture has loaded, so this waits for it.
        waitFor { plane.renderable != null }
        val other = ArSceneView(app)
        // Configuring a second view moves origin into that view's scene.
        player.configureSceneView(other)
        assertSame(other.scene, player.origin.scene)
    }

    // P2: without the scanner's token no scene is asked for.
    @Test fun noTokenThrows() {
        player.accessToken = null
        // Without a token the call throws, and the next check shows no request reached the server.
        assertThrows(Exception::class.java) { runBlocking { player.loadSceneFromServer(7) } }
        assertTrue(LocalServer.requests("/api/v1/scenes/7").isEmpty())
    }

    // P9: switching to an unlisted scene loads it from the server after releasing the shown one; the
    // origin moves before the camera and back; revert brings the first scene back from its zip; unload drops all.
    @Test fun switchRevertAndUnload() {
        val view = lightFiveWithView()
        show(runBlocking { player.loadScene(12) })
        val first = player.ligScene!!.arObjects.map { it.node }
        // Scene 7 is not in light 5's list, so loadScene returns null; switchToScene below takes
        // the server path instead.
        assertNull(runBlocking { player.loadScene(7) })

        // One 20 ms frame runs with the camera at (0,1,0) before repositioning.
        view.scene.camera.worldPosition = Vector3(0f, 1f, 0f)
        view.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        view.pause()
        // Origin moves to the camera's height and half a metre ahead along Sceneform's forward -Z:
        // y 1, z -0.5.
        player.repositionSceneToCamera()
        assertEquals(-0.5f, player.origin.worldPosition.z, 1e-5f)
        assertEquals(1f, player.origin.worldPosition.y, 1e-5f)

        player.switchToScene(7)
        waitFor { loaded == 2 }
        // The previous nodes are detached, disabled and have dropped their renderables.
        assertTrue(first.all { it.parent == null && !it.isEnabled && it.renderable == null })
        assertEquals(listOf(70), player.ligScene!!.arObjects.map { it.id })
        // Origin's children are exactly the new scene's top-level nodes.
        assertEquals(player.ligScene!!.arObjects.map { it.node }, player.origin.children)
        assertSame(view.scene, player.origin.scene)

        // Revert fetches 12.zip again, which makes two requests. revertOrigin brings origin back
        // to zero.
        player.revertToLastScene()
        player.revertOrigin()
        waitFor { loaded == 3 }
        assertEquals(12, player.ligScene!!.scene.sceneID)
        assertEquals(2, LocalServer.requests("/files/12.zip").size)
        assertEquals(0f, player.origin.worldPosition.length(), 1e-5f)

        // After unload, origin has no scene and no children, and even the listed scene 12 no
        // longer loads.
        player.unload()
        assertNull(player.origin.scene)
        assertTrue(player.origin.children.isEmpty())
        assertNull(runBlocking { player.loadScene(12) })
    }

    // P9: a listed scene whose zip fails to download comes from the server instead.
    @Test fun failedZipFallsBackToServer() {
        lightFiveWithView()
        // With the zip gone, the download fails. Scene 12 as JSON gives the server path one
        // object, id 5.
        tmp.root.resolve("files/12.zip").delete()
        tmp.root.resolve("scenes/12.json").writeText("""{"scene_id":12,"ar_objects":[{"id":5}]}""")
        player.switchToScene(12)
        waitFor { loaded == 1 }
        assertEquals(listOf(5), player.ligScene!!.arObjects.map { it.id })
    }

    // P8: camera (0,0,3), node at (0,0,1): distance 2 shows a node seen to 2.5, hides one seen to 1.5 (unless it
    // ignores distance) but shows such a child 1 further, at (0,0,2); nearer, at (0,0,2), shows it again; with origin
    // turned half round, the nodes lie at (0,0,-1) and (0,0,-2).
    @Test fun visibilityByDistance() {
        // With the camera at (0,0,3) and the nodes at z 1, the distance is 2. Ball 1 shows (2 ≤
        // 2.5) and ball 2 hides (2 > 1.5). Ball 3 ignores distance. Child 4, at z 2, is 1 away and
        // shows. At camera z 2, ball 2 is 1 away and shows. With origin turned 180°, the nodes lie
        // at z -1 and -2, so a camera at -3 gives the same distances.
        show(runBlocking { player.loadSceneFromServer(8) })
        val (far, near, always, child) = player.ligScene!!.arObjects.map { it.node }
        player.visibilityCheckWith(Vector3(0f, 0f, 3f))
        assertEquals(listOf(true, false, true, true), listOf(far.isEnabled, near.isEnabled, always.isEnabled, child.isEnabled))
        player.visibilityCheckWith(Vector3(0f, 0f, 2f))
        assertTrue(near.isEnabled)
        player.origin.worldRotation = Quaternion.axisAngle(Vector3.up(), 180f)
        player.visibilityCheckWith(Vector3(0f, 0f, -3f))
        player.origin.worldRotation = Quaternion.identity()
        assertEquals(listOf(true, false, true), listOf(far.isEnabled, near.isEnabled, child.isEnabled))
    }

    // P3: downloadZip shows the progress popup, updates it and the listener up to 100 %, tells the listener the saved
    // zip, dismisses the popup and hands over the scene with its texture mapped.
    @Test fun downloadZipReportsProgress() {
        lightFiveWithView()
        // The progress popup needs an activity to show in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val percents = Collections.synchronizedList(mutableListOf<Int>())
        var saved: String? = null
        val listener = object : ProgressResponseBody.OnAttachmentDownloadListener {
            override fun onAttachmentDownloadedFinished(path: String) { saved = path }
            override fun onAttachmentDownloadUpdate(percent: Int) { percents += percent }
        }
        var result: ArScenes? = null
        // With index 0 the download is 12.zip, the only scene light 5 lists.
        player.downloadZip(0, activity, listener) { result = it }
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        waitFor { result != null }
        assertFalse(popup.isShowing)
        assertEquals(100, percents.last())
        assertEquals(File(activity.filesDir, "12.zip").path, saved)
        // Percentages only ever grow.
        assertEquals(percents.sorted(), percents)
        // In the popup's panel, the progress bar is child 1 and the percent text is child 2.
        val panel = (popup.contentView as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(100, (panel.getChildAt(1) as ProgressBar).progress)
        assertEquals("100%", (panel.getChildAt(2) as TextView).text)
        assertEquals(File(activity.filesDir, "12/photo.png").path, result!!.arObjects!![0].model!!.texture!!.url)
        percents.clear() // a body of unknown or zero length reads whole and reports no percentage
        // One body has unknown length (-1) and one is empty. Both are read whole, and neither
        // reports any percentage.
        val bodies = listOf(Buffer().writeUtf8("zip").asResponseBody(null, -1), "".toResponseBody())
        assertEquals(listOf("zip", ""), bodies.map { ProgressResponseBody(it, listener).source().readUtf8() })
        assertTrue(percents.isEmpty())
    }
}
