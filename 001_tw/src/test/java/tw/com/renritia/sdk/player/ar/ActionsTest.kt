/*
 * Robolectric tests that drive each scene action code through a touch event and check both its
 * effect on nodes, media players, dialogs or app listeners and that the run went on to the event's
 * next group, seen when the object's id shows up in said. Each test builds its scenes with start,
 * a scene id paired with the JSON of its objects, then fires touches on chosen ids and waits with
 * until before asserting. Several cases check that an action on the wrong kind of object, or one
 * missing its target, url or scene id, still finishes.
 */
package tw.com.renritia.sdk.player.ar

import android.animation.ObjectAnimator
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.speech.SpeechRecognizer
import com.google.ar.sceneform.math.Vector3
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import stubs.server.LocalServer
import tw.com.renritia.sdk.player.WebViewBottomDialog
import tw.com.renritia.sdk.player.extension.toEulerAngle
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.model.BotResponse
import tw.com.renritia.sdk.player.model.Game
import tw.com.renritia.sdk.player.model.arObject.arEvents.ArAction
import tw.com.renritia.sdk.player.nodes.ArModelNode
import tw.com.renritia.sdk.player.nodes.ArVideoNode
import tw.com.renritia.sdk.player.nodes.ArrowNode
import tw.com.renritia.sdk.player.nodes.NextTargetNode

// P6: each action code does what it says, then calls done() so that the event's next group (reporting the object's id) runs
@RunWith(RobolectricTestRunner::class)
class ActionsTest : EventsFixture() {
    /** A ball whose TOUCH runs the action, then says its id. */
    fun touch(id: Int, action: String, at: String = "\"z\":-2", fields: String = "", extra: String = "") =
        ball(id, ev(1, action, ui("$id")), at = at, fields = fields, extra = extra)
    /**
     * The ids as the strings said collects, e.g. ids(1, 2) gives "1" and "2".
     */
    fun ids(vararg ids: Int) = ids.map { "$it" }
    /**
     * Compares by the length of the difference with a 1e-3 tolerance, since animated positions end
     * with float drift; the message shows the actual vector.
     */
    fun near(expected: Vector3, actual: Vector3) = assertTrue("$actual", Vector3.subtract(expected, actual).length() < 1e-3f)
    /** The model node keeps its playback state private. */
    @Suppress("UNCHECKED_CAST") fun <T> ArModelNode.field(name: String) =
        ArModelNode::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test fun transformAnimations() {
        start(7 to listOf(
            touch(1, act(3, """"direction_x":1,"time":1""")),
            touch(2, act(13, """"direction_y":90,"time":1.2""")),
            touch(3, act(15, """"scale":2,"time":1""")),
            touch(4, act(20, """"width":1,"height":2,"move_action_time":0.5,"rotate_action_time":0.7""")),
            touch(5, act(21, """"radius":1,"time":1,"obj_id":12""")), ball(12),
            touch(6, act(22, """"face_translating":1,"time":1""")),
            touch(7, act(28, """"target":8,"offset":1,"duration":1""")), ball(8, at = "\"x\":4,\"z\":-2"),
            touch(9, act(33, """"target":0"""), at = "\"x\":2"),
            touch(10, act(28, """"target":99""")), touch(11, act(33, """"target":99"""))).joinToString(",")) // no such target: still done
        // the curve route moves its obj_id round its start at the radius, frame by frame (it loops; Robolectric cuts an endless repeat to one)
        val radii = mutableListOf<Float>()
        // Records object 12's distance from its start at (0, 0, -2) on every frame, so the curve
        // route can be checked while it runs.
        view.scene.addOnUpdateListener { radii += Vector3.subtract(node(12).localPosition, Vector3(0f, 0f, -2f)).length() }
        fire(5)
        // More than five frames at radius 1 shows the route is under way and not a single jump.
        until { radii.count { abs(it - 1f) < 1e-3f } > 5 }
        // Each frame sees object 12 either at its start or on the circle of radius 1, never in
        // between.
        assertTrue(radii.all { it < 1e-3f || abs(it - 1f) < 1e-3f })
        // Objects 10 and 11 aim at target 99, which no object has; they must still report.
        fire(1, 2, 3, 4, 6, 7, 9, 10, 11)
        until { said.containsAll(ids(1, 2, 3, 4, 5, 6, 7, 9, 10, 11)) }
        near(Vector3(1f, 0f, -2f), node(1).localPosition)
        assertEquals(90f, node(2).localRotation.toEulerAngle().y, 0.5f)
        near(Vector3(2f, 2f, 2f), node(3).localScale)
        // A 1 by 2 rectangle route ends where it began.
        near(Vector3(0f, 0f, -2f), node(4).localPosition) // round the rectangle and back
        // Four quarter turns leave the forward axis pointing along -z again.
        near(Vector3(0f, 0f, -1f), node(4).localRotation.rotateVector(Vector3(0f, 0f, -1f))) // four quarter turns
        near(Vector3(0f, 0f, -2f), node(12).localPosition) // the route's end puts its obj_id back
        near(Vector3(0f, 0f, -1f), node(6).localPosition) // 1 m in front of the camera
        // Object 9 sits at x 2 and looks at target 0; with the camera at the origin its forward
        // axis ends up along +x.
        near(Vector3(3f, 0f, -2f), node(7).localPosition) // 1 m short of object 8
        near(Vector3(1f, 0f, 0f), node(9).worldRotation.rotateVector(Vector3(0f, 0f, -1f))) // looks along camera → node
    }

    @Test fun visibilityActions() {
        start(7 to listOf(
            touch(1, act(17, """"time":1""")),
            touch(2, act(16, """"time":1"""), extra = ""","transparency":0"""),
            touch(3, act(19, """"transparency":0.3,"time":1""")),
            touch(4, act(18, """"transparency":-0.5,"time":1"""), extra = ""","transparency":0.8"""),
            touch(5, act(7), fields = ""","is_hidden":true"""), touch(6, act(9)),
            touch(7, act(35)), touch(8, act(36), extra = ""","transparency":0"""),
            touch(9, act(38))).joinToString(","))
        // An object built with transparency 0 starts unselectable.
        assertFalse(node(2).isSelectable || node(8).isSelectable)
        fire(1, 2, 3, 4, 5, 6, 7, 8, 9)
        until { said.containsAll(ids(1, 2, 3, 4, 5, 6, 7, 8, 9)) }
        // Object 4 starts at 0.8 and code 18 adds -0.5, giving 0.3, while code 19 sets 0.3
        // outright.
        assertEquals(listOf(0f, 1f, 0.3f, 0.3f), (1..4).map { node(it).getAlpha() })
        // Only object 1, faded to 0, loses selectability; object 2 regains it by fading in.
        assertEquals(listOf(false, true, true, true), (1..4).map { node(it).isSelectable })
        assertTrue(node(5).isEnabled)
        assertFalse(node(6).isEnabled)
        assertFalse(node(7).isSelectable)
        assertTrue(node(8).isSelectable)
        // Code 38 takes the node out of the scene graph.
        assertNull(node(9).parent)
    }

    @Test fun mediaActions() {
        val players = mutableListOf<MediaPlayer>()
        // Every shadow player reports a 10 s clip with no preparation delay, so playback can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        data.resolve("files").mkdirs()
        data.resolve("files/a.mp3").writeText("mp3")
        val video = data.resolve("v.mp4").apply { writeText("mp4") }
        val audioUrl = "https://api.vendor.example/files/a.mp3"
        start(7 to listOf(
            obj(1, """{"type":9,"texture":{"url":"$video"},"fields":{"is_play":false}}""", ev(1, act(6), ui("1"))),
            touch(2, act(23, """"url":"$audioUrl"""")),
            touch(3, act(24)),
            touch(4, act(14, """"delay_time":2""")),
            touch(5, act(6))).joinToString(",")) // a video action on a ball: still done
        // The audio cache names a clip after its url's hashCode.
        val audio = File(File(app.cacheDir, "audio_cache"), "${audioUrl.hashCode()}.mp3")
        // Three bytes is the length of the served text "mp3".
        until { audio.length() == 3L } // fetched when the action was read
        // Object 1 is a video with is_play false, so it is idle until code 6 runs.
        val videoPlayer = (node(1) as ArVideoNode).getPlayer()!!
        assertFalse(videoPlayer.isPlaying)
        val firedAt = SystemClock.uptimeMillis()
        var sleptUntil = 0L
        // Keeps collecting ids but also notes when object 4 reports, for timing its 2 s delay.
        player.uiActionListener = { said += it; if (it == "4") sleptUntil = SystemClock.uptimeMillis() }
        fire(1, 2, 3, 4, 5)
        until { said.containsAll(ids(1, 2, 3, 4, 5)) }
        assertTrue(videoPlayer.isPlaying)
        assertTrue(players.any { shadowOf(it).dataSource == DataSource.toDataSource(audio.absolutePath) && it.isPlaying })
        val vibrator = app.getSystemService(VibratorManager::class.java).defaultVibrator
        // Code 24 gives a single 50 ms vibration.
        assertEquals(listOf(50L), shadowOf(vibrator).pattern.toList()) // the plain 50 ms pulse
        // The report must come at least 2000 ms after firing, with up to a second of slack.
        assertTrue("${sleptUntil - firedAt}", sleptUntil - firedAt in 2000..3000)
    }

    // stopAction ends a running event before its later groups; a cleared look-at listener stops its timer
    @Test fun stoppedRunsAndReports() {
        start(7 to touch(1, act(14, """"delay_time":1""")))
        ShadowChoreographer.setPaused(true) // frames wait for the clock, so idle() cannot play the sleep out
        fire(1)
        shadowOf(Looper.getMainLooper()).idle() // the run starts, and waits on its sleep
        // Stopping while the run sleeps must drop the rest of the event.
        node(1).stopAction()
        // 2000 ms is well past the 1 s delay, so a run that was not stopped would have reported.
        pump(2000)
        assertFalse(said.contains("1"))
        var ticks = 0
        node(1).onScreenListener = { _, _ -> ticks++ }
        Thread.sleep(700)
        // After clearing, the tick count must stay frozen for the next 1.2 s.
        node(1).onScreenListener = null
        val seen = ticks
        Thread.sleep(1200)
        assertEquals(seen, ticks)
    }

    // an audio download cut off midway leaves no file, so a later read fetches the clip again
    @Test fun interruptedAudioDownload() {
        // Port 0 lets the system choose a free port.
        val server = ServerSocket(0)
        val url = "http://127.0.0.1:${server.localPort}/a.mp3"
        val audio = File(File(app.cacheDir, "audio_cache"), "${url.hashCode()}.mp3")
        val cut = thread {
            // Sends the headers and one 3-byte chunk but never the closing zero-length chunk, then
            // holds the socket until the partial file has those bytes, and closes it mid-body.
            server.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nmp3\r\n".toByteArray())
                while (audio.length() < 3) Thread.sleep(10) }
        }
        start(7 to touch(1, act(23, """"url":"$url"""")))
        until { !cut.isAlive }
        // The partial file has to be removed.
        until(5) { !audio.exists() }
        server.close()
    }

    /**
     * The glTF accessor's max of 2 makes the one animation 2 s long, 48 frames at 24 fps.
     */
    @Test fun modelAnimationActions() {
        // one animation of 2 s (48 frames)
        val file = data.resolve("m.gltf").apply { writeText("""{"asset":{"version":"2.0"},"accessors":[{"max":[2]}],"animations":[{"samplers":[{"input":0}]}]}""") }
        fun model(id: Int, action: String, play: Boolean, fields: String = "") =
            obj(id, """{"type":8,"texture":{"url":"$file"},"fields":{"is_play":$play$fields}}""", ev(1, action, ui("$id")))
        start(7 to listOf(
            model(1, act(12, """"repeat_count":3"""), false),
            model(2, act(10, """"animation_speed":2"""), true, ""","fps":24,"animation_speed":2"""),
            model(3, act(11, """"start_frame":0,"end_frame":24,"fps":24"""), false),
            model(4, act(34), true),
            touch(5, act(10)), touch(6, act(12)), touch(7, act(34))).joinToString(",")) // on a ball: still done
        val (repeat, speed, control, stop) = (1..4).map { node(it) as ArModelNode }
        // Object 4 plays on load, so the wait also covers its models being ready before the
        // touches.
        until { speed.renderable != null && stop.renderable != null && stop.field<Any>("status") == ArModelNode.PlayStatus.PLAY }
        fire(1, 2, 3, 4, 5, 6, 7)
        until { said.containsAll(ids(1, 2, 3, 4, 5, 6, 7)) }
        pump(100)
        // repeat_count 3 means three plays in all, so each animator repeats twice more.
        assertEquals(ArModelNode.PlayStatus.PLAY, repeat.field("status"))
        assertTrue(repeat.field<List<ObjectAnimator>>("animations").all { it.repeatCount == 2 })
        // (48 + 1) / 24 s is about 2041.7 ms; speed 2 halves it to 1020 ms, so the field and the
        // action set the speed rather than multiplying (which would give 510).
        assertEquals(1020L, speed.field<List<ObjectAnimator>>("animations").single().duration) // (48 + 1) / 24 s at speed 2, set twice
        assertEquals(ArModelNode.PlayStatus.PLAY, control.field("status"))
        assertEquals(ArModelNode.PlayStatus.STOP, stop.field("status"))
        assertFalse(stop.isSelectable)
        // one stop, one done(): nothing is left waiting for a second receiver
        val action = ArActionModel(ArAction(34)).create(stop)!!
        val second = CoroutineScope(Dispatchers.Default).async {
            action.execute(); action.waitForCompletion(); withTimeoutOrNull(500) { action.waitForCompletion() }
        }
        until { second.isCompleted }
        assertNull(second.getCompleted())
    }

    @Test fun sceneSwitching() {
        // Object 2 has code 25 without a scene id, so it stays in scene 7; object 3 in scene 8
        // uses code 40.
        start(7 to touch(1, act(25, """"scene_id":8,"reposition_to_camera":true""")) + "," + touch(2, act(25)), // 2: no scene id
            8 to touch(3, act(40)))
        var replaced = 0
        player.sceneWillReplace = { replaced++ }
        // The camera moves 1 m along x; the pump lets a frame apply it before the switch.
        view.scene.camera.worldPosition = Vector3(1f, 0f, 0f)
        pump(50)
        fire(2)
        // Only object 2 reports, and the scene is still 7.
        until { said == ids(2) }
        assertEquals(7, player.ligScene!!.scene.sceneID)
        fire(1)
        until { player.ligScene?.scene?.sceneID == 8 && player.ligNodeMap?.containsKey(3) == true }
        // reposition_to_camera puts the origin 0.5 m ahead of the camera at (1, 0, 0).
        near(Vector3(1f, 0f, -0.5f), player.origin.worldPosition) // half a metre before the camera
        assertSame(view.scene, player.origin.scene)
        fire(3)
        until { player.ligScene?.scene?.sceneID == 7 && player.ligNodeMap?.containsKey(1) == true }
        // Returning with code 40 leaves the origin back at the world origin.
        near(Vector3.zero(), player.origin.worldPosition)
        // Two switches, 7 to 8 and 8 to 7; the touch without a scene id replaces nothing.
        assertEquals(2, replaced)
    }

    @Test fun appCallbacks() {
        val photo = mutableListOf<Int>()
        val panorama = mutableListOf<Pair<String?, String>>()
        val other = mutableListOf<Pair<String, Int?>>()
        player.uiShowPhotoFrame = { photo += it }
        player.panoramaActionListener = { info, url -> panorama += info to url }
        player.actionListener = { node, action -> other += node.name to action.action.id }
        start(7 to listOf(
            touch(1, act(110)),
            touch(2, act(37, """"info_url":"https://i.example/","panorama_url":"https://p.example/a.jpg"""")),
            touch(3, act(1)), touch(4, act(108)),
            touch(5, act(8)), touch(6, act(8, """"url":"https://api.vendor.example/page""""))).joinToString(",")) // 5: no url
        fire(1, 2, 3, 4, 5)
        until { said.containsAll(ids(1, 2, 3, 4, 5)) }
        assertEquals(listOf(1), photo)
        assertEquals(listOf("https://i.example/" to "https://p.example/a.jpg"), panorama)
        // Compared as a set, since the order of the two reports is not fixed; each pairs the node
        // name, its id as text, with the action code.
        assertEquals(setOf("3" to 1, "4" to 108), other.toSet())
        // Code 8 without a url opens no page.
        assertNull(ShadowDialog.getLatestDialog()) // no url, no page
        fire(6)
        until { said.contains("6") }
        assertTrue(ShadowDialog.getLatestDialog().let { it is WebViewBottomDialog && it.isShowing })
    }

    @Test fun gameAndBot() {
        data.resolve("games.json").writeText("""{"1":{"game_id":4,"game_type":1,"game_name":"g","action":0,"total":1}}""")
        data.resolve("bot.json").writeText("""{"3":{"ai_response_text":"hi there","recommendations":
            {"streaming_rooms":[],"related_links":[{"url":"https://l.example/","description":"d","thumbnail_url":""}],"destinations":[]}}}""")
        val games = mutableListOf<Game>()
        val answers = mutableListOf<BotResponse>()
        player.gameListener = { games += it }
        player.botResponseListener = { answers += it }
        start(7 to listOf(touch(1, act(27)), touch(2, act(39, """"prompt_id":3,"recommendation_obj_id":9""")),
            obj(9, """{"type":22,"fields":{"is_hidden":true}}""")).joinToString(","))
        // The user token is needed before code 27 can call the games API.
        player.registerUser("visitor")
        until { player.userToken != null }
        fire(1, 2)
        // Code 27 hands a Game to gameListener, and code 39 starts speech recognition.
        until { games.isNotEmpty() && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // The games request is form-encoded with the touched object's id.
        assertEquals("ar_object_id=1", LocalServer.requests("/api/v3/games").single()["body"])
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("where to")) }
        // Feeds the phrase "where to" as the recognizer's result.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        // Object 9, named by recommendation_obj_id, starts hidden and is shown once the answer
        // arrives.
        until { answers.isNotEmpty() && node(9).isEnabled }
        assertEquals("hi there", answers.single().data.single().ai_response_text)
        // The answer records the question that was heard.
        assertEquals("where to", answers.single().data.single().question)
        assertTrue(said.containsAll(ids(1, 2)))
    }

    @Test fun navigationActions() {
        // Marks A and B sit 2 and 4 m ahead, joined by one path; object 1 (code 42) navigates to
        // B, and object 2 (code 43) ends navigation.
        start(7 to touch(1, act(42, """"destination":"B"""")) + "," + touch(2, act(43)),
            navigation = """{"marks":[{"name":"A","location":{"x":0,"y":0,"z":-2}},{"name":"B","location":{"x":0,"y":0,"z":-4}}],
                "paths":[{"fx":0,"fy":0,"fz":-2,"tx":0,"ty":0,"tz":-4}]}""")
        val reports = mutableListOf<Float>()
        player.onPositionChanged = { distance, _ -> reports += distance }
        val camera = view.scene.camera
        // The camera stands 1.2 m up, the height the target is raised to.
        camera.worldPosition = Vector3(0f, 1.2f, 0f)
        fire(1)
        until { reports.isNotEmpty() && said.contains("1") }
        val target = player.origin.children.filterIsInstance<NextTargetNode>().single()
        near(Vector3(0f, 1.2f, -4f), target.worldPosition) // at B, raised to the camera's height
        // One arrow hangs under the camera while navigating.
        assertEquals(1, camera.children.filterIsInstance<ArrowNode>().size)
        fire(2)
        // Ending navigation removes both the target and the arrow.
        until { said.contains("2") && target.parent == null && camera.children.none { it is ArrowNode } }
    }
}
