/*
 * Robolectric tests cover the Navigator singleton guiding the camera along a served route,
 * PathFinder and Dijkstra route search on a hand-built graph, and LiGCoordinateSystem's light tag
 * transform from a served pose. The first and last tests start LocalServer on a temporary folder
 * that holds the JSON the SDK fetches. pass advances the main looper so that Navigator's timed
 * updates run. Navigator keeps camera and rootNode as shared state, which the first test fills
 * through SceneFormContext before it calls start.
 */
package tw.com.renritia.sdk.player.feature

import android.os.Looper
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.math.Matrix
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import tw.com.renritia.sdk.player.LiGCoordinateSystem
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.extension.Dijkstra
import tw.com.renritia.sdk.player.extension.PathFinder
import tw.com.renritia.sdk.player.model.CoordinateSystem
import tw.com.renritia.sdk.player.model.Mark
import tw.com.renritia.sdk.player.model.Navigation
import tw.com.renritia.sdk.player.model.Path
import tw.com.renritia.sdk.player.nodes.ArrowNode
import tw.com.renritia.sdk.player.nodes.NextTargetNode

@RunWith(RobolectricTestRunner::class)
class NavigatorTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Moves the main looper's clock on by ms and runs whatever falls due; pass(0) runs only work
     * that is already due.
     */
    private fun pass(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Compares with Vector3.equals and prints the actual vector when the check fails.
     */
    private fun assertVec(x: Float, y: Float, z: Float, v: Vector3) = assertTrue("$v", Vector3.equals(Vector3(x, y, z), v))

    // P7: the light's navigation, loaded after the view is configured, roots the navigator at origin with the scene camera;
    // start routes to the mark, the target waits at camera height on the next waypoint, the arrow turns to it, distances
    // along the route are reported, arrival stops and clears, and a restart at once leaves one guide.
    @Test fun startGuidesAlongTheRouteUntilArrival() {
        tmp.root.resolve("lights").mkdirs()
        // A sits 4 m ahead of origin and B 3 m to the right of A. The first path leaves out its
        // from-coordinates, which the positions below show are taken as the origin.
        tmp.root.resolve("lights/5.json").writeText("""{"scenes":[],"map_url":"","info_url":"","navigation":{
            "marks":[{"name":"A","location":{"z":-4}},{"name":"B","location":{"x":3,"z":-4}}],
            "paths":[{"tz":-4},{"fz":-4,"tx":3,"tz":-4}]}}""")
        LocalServer.start(tmp.root)
        val app = RuntimeEnvironment.getApplication()
        val player = SceneFormContext().apply { accessToken = "t" }
        val view = ArSceneView(app)
        player.configureSceneView(view)
        // The light's data is awaited, so the navigation is in place before load(app) builds the
        // scene.
        CompletableFuture<CoordinateSystem?>().also { f -> player.load(5, "en") { f.complete(it) } }.get(5, SECONDS)
        player.load(app)
        pass(0)
        val camera = view.scene.camera
        assertSame(camera, Navigator.camera)
        assertSame(player.origin, Navigator.rootNode)

        val reports = mutableListOf<Pair<Float, Boolean>>()
        player.onPositionChanged = { d, close -> reports += d to close }
        // The origin is moved 1 m along x, so waypoints show up shifted by that amount in world
        // space.
        player.origin.worldPosition = Vector3(1f, 0f, 0f)
        camera.worldPosition = Vector3(1f, 1.5f, 0f)
        Navigator.start(app, "B")
        pass(0)
        val target = player.origin.children.filterIsInstance<NextTargetNode>().single()
        val arrow = camera.children.filterIsInstance<ArrowNode>().single()
        assertTrue(target.isEnabled)
        assertVec(1f, 1.5f, -4f, target.worldPosition) // waypoint A in origin's frame, at the camera's height
        assertEquals(7f to false, reports.last()) // 4 to A plus 3 on to B
        // One more pass lets the arrow turn before its facing is read.
        pass()
        // Gives the direction of the arrow's -z axis in world space, the forward direction in
        // Sceneform.
        val forward = { arrow.worldRotation.rotateVector(Vector3(0f, 0f, -1f)) }
        // With the camera at (1, 1.5, 0) and the target at (1, 1.5, -4), the arrow points straight
        // along -z.
        assertVec(0f, 0f, -1f, forward())

        // The camera now stands on A, so the next pass moves the target on to B.
        camera.worldPosition = Vector3(1f, 1.5f, -4f)
        pass()
        assertVec(4f, 1.5f, -4f, target.worldPosition) // B is final now
        assertEquals(3f to false, reports.last())
        pass()
        // From A at x = 1 to B at x = 4, both at z = -4, the arrow points along +x.
        assertVec(1f, 0f, 0f, forward())

        camera.worldPosition = Vector3(3.5f, 1.5f, -4f)
        pass()
        // At 0.5 m from B, the report says close.
        assertEquals(0.5f to true, reports.last())
        pass()
        assertTrue(player.origin.children.none { it is NextTargetNode } && camera.children.none { it is ArrowNode })

        // start, stop and start follow each other with almost no time between them. The counts
        // below check that no guide from the first start survives next to the second.
        Navigator.start(app, "A")
        pass(0)
        Navigator.stop()
        Navigator.start(app, "A")
        pass()
        assertEquals(1, camera.children.count { it is ArrowNode })
        assertEquals(1, player.origin.children.count { it is NextTargetNode })
        val count = reports.size
        Navigator.stop()
        pass()
        assertTrue(player.origin.children.none { it is NextTargetNode } && camera.children.none { it is ArrowNode })
        // Once stopped, further passes add no reports.
        assertEquals(count, reports.size)
    }

    // Dijkstra: D is first reached over the nearer L, then lowered through R; a mark on another island is unreachable.
    @Test fun shortestRouteRules() {
        fun p(fx: Float, fz: Float, tx: Float, tz: Float) = Path(fx = fx, fz = fz, tx = tx, tz = tz)
        // X is reachable only over the last path, from (20, 0), which has no link to the rest of
        // the graph.
        val marks = listOf("L" to Vector3(-2f, 0f, -1f), "R" to Vector3(1f, 0f, -4f), "D" to Vector3(0f, 0f, -8f), "X" to Vector3(22f, 0f, 0f))
        val finder = PathFinder().apply {
            // Path ends that have no mark become vertices named by the path's index, so (0, 0) of
            // path 0 is "0" and (20, 0) of path 4 is "4".
            load(Navigation(marks.map { Mark(it.second, it.first) },
                listOf(p(0f, 0f, -2f, -1f), p(-2f, -1f, 0f, -8f), p(0f, 0f, 1f, -4f), p(1f, -4f, 0f, -8f), p(20f, 0f, 22f, 0f))))
        }
        val v = finder.vertices.associateBy { it.identifier }
        assertEquals(setOf("0", "L", "D", "R", "4", "X"), v.keys)
        // Through L, the distance is √5 + √53 ≈ 2.24 + 7.28 = 9.52. Through R, it is √17 + √17 ≈
        // 8.25, so R wins.
        val (route, distance) = Dijkstra(finder.vertices).findShortestPaths(v.getValue("0"), v.getValue("D"))
        // The route starts after the start vertex and ends at the target.
        assertEquals(listOf("R", "D"), route.map { it.identifier })
        assertEquals(2 * Math.sqrt(17.0).toFloat(), distance, 1e-4f)
        val (lost, far) = Dijkstra(finder.vertices).findShortestPaths(v.getValue("0"), v.getValue("X"))
        // An unreachable target comes back alone, with Float.MAX_VALUE as its distance.
        assertEquals(listOf("X") to Float.MAX_VALUE, lost.map { it.identifier } to far)

        assertEquals(listOf("R", "D"), finder.buildRoute(Vector3(0f, 0f, 0.5f), "D")!!.map { it.identifier })
        // After buildRoute from a point off the graph, the vertex count is still 6.
        assertEquals(6, finder.vertices.size)
        assertNull(finder.buildRoute(Vector3(), "nowhere"))
    }

    // P11: the stored pose (row-major, mm) is inverted and put after the caller's transform; the position comes back in metres.
    @Test fun lightTagTransformFromStoredPose() {
        tmp.root.resolve("light_positions").mkdirs()
        // The pose is row-major and in mm: a +90° turn about y, with a translation of 1000 mm
        // along x.
        tmp.root.resolve("light_positions/9.json").writeText("""{"id":9,"location":{"x":1},
            "matrix":[0,0,1,1000, 0,1,0,0, -1,0,0,0, 0,0,0,1]}""")
        LocalServer.start(tmp.root)
        // The caller's shift of 500 is in mm like the pose, since the result below comes out as
        // 0.5 m.
        val caller = Matrix().apply { makeTrs(Vector3(500f, 0f, 0f), Quaternion.identity(), Vector3.one()) }
        val result = CompletableFuture<Pair<Vector3, Quaternion>>()
        LiGCoordinateSystem.getLightTagTransform(9, caller) { pos, rot -> result.complete(pos to rot) }
        val (pos, rot) = result.get(5, SECONDS)
        // The inverse pose has the rotation −90° about y and the translation (0, 0, -1000). After
        // the caller's (500, 0, 0), that gives (500, 0, -1000) mm, which is (0.5, 0, -1) m.
        assertVec(0.5f, 0f, -1f, pos)
        val h = Math.sqrt(0.5).toFloat()
        // −90° about y as a quaternion is (0, −sin 45°, 0, cos 45°).
        assertArrayEquals(floatArrayOf(0f, -h, 0f, h), floatArrayOf(rot.x, rot.y, rot.z, rot.w), 1e-4f)
        // an unknown light (404) or a pose without a matrix gives the caller's transform back
        tmp.root.resolve("light_positions/10.json").writeText("""{"id":10}""")
        // Light 8 has no file and light 10 has no matrix. In both cases the caller's position
        // comes back as it was, not divided by 1000.
        for (id in listOf(8L, 10L)) {
            val fallback = CompletableFuture<Pair<Vector3, Quaternion>>()
            LiGCoordinateSystem.getLightTagTransform(id, caller) { p, r -> fallback.complete(p to r) }
            val (p, r) = fallback.get(5, SECONDS)
            assertVec(500f, 0f, 0f, p)
            assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f), floatArrayOf(r.x, r.y, r.z, r.w), 1e-4f)
        }
    }
}
