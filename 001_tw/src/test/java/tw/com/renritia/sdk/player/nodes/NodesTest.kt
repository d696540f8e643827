/*
 * Robolectric tests with native graphics load scenes of each AR object type into the shared
 * SceneFormContext and check the nodes built for them. Setup writes media into a temporary files
 * folder, starts LocalServer on it, configures a new ArSceneView, pauses the Choreographer and
 * stubs Robolectric's media player and metadata retriever. scene writes a scene made of obj
 * strings, loads it through loadSceneFromServer and load, and returns the nodes in object order.
 * The helpers then read renderables, material parameters and private fields by reflection, and
 * after each test the scene is unloaded.
 */
package tw.com.renritia.sdk.player.nodes

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.gson.Gson
import java.time.Duration
import java.util.Base64
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.LocalServer
import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.WebViewBottomDialog
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.feature.Navigator
import tw.com.renritia.sdk.player.model.ArModelEnum
import tw.com.renritia.sdk.player.model.ArModelEnum.*
import tw.com.renritia.sdk.player.model.BotResponse
import tw.com.renritia.sdk.player.model.Mark
import tw.com.renritia.sdk.player.model.Navigation

// P4: each object type of a served scene becomes its node with the content the code gives it.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NodesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shared instance outlives each test, which is why unload runs after every one and setup
     * gives it a new scene view.
     */
    private val player = SceneFormContext.sharedInstance
    private val files = "https://api.vendor.example/files"
    /**
     * media collects each data source the shadow player was asked about, and players collects each
     * MediaPlayer created.
     */
    private val media = mutableListOf<DataSource>()
    private val players = mutableListOf<MediaPlayer>()

    @Before fun serve() {
        tmp.root.resolve("files").mkdirs()
        // wide is 4 x 2 and tall is 2 x 4, so the orientation of a texture tells which one a node
        // got.
        png("wide.png", 4, 2); png("tall.png", 2, 4); png("flake.png", 20, 10)
        file("anim.gif").writeBytes(Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"))
        // The mp4 files hold only text; the shadow player answers from its media info provider,
        // not from the bytes.
        file("clip.mp4").writeText("video"); file("pano.mp4").writeText("video")
        LocalServer.start(tmp.root)
        player.accessToken = "scanner-token"
        player.configureSceneView(ArSceneView(app))
        ShadowChoreographer.setPaused(true) // a frame comes each time the test moves the clock on
        Choreographer.getInstance().setField("mLastFrameTimeNanos", 0L) // kept from the last test's clock, it drops frames
        // Every source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { media += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        // a new player asked for its position before it has a source answers, as a device's does
        ShadowMediaPlayer.setCreateListener { p, shadow -> players += p; shadow.setField("mediaInfo", ShadowMediaPlayer.MediaInfo()) }
        // clip.mp4 reports 1920 x 1080, which the video plane's height later follows.
        ShadowMediaMetadataRetriever.addMetadata("$files/clip.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata("$files/clip.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
    }

    /**
     * Clearing the property undoes the EMULATE setting from the video test, so later tests get
     * Robolectric's default state handling.
     */
    @After fun unload() { player.unloadScene(); idle(); System.clearProperty(PLAYER_STATES) }
    private val PLAYER_STATES = "robolectric.shadowMediaPlayer.invalidStateBehavior"

    private fun file(name: String) = tmp.root.resolve("files/$name")
    private fun png(name: String, w: Int, h: Int) = file(name).outputStream().use {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(-0xff0100) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Moves the clock in 50 ms steps, so that a frame comes at each step; frames(1000) gives 20 of
     * them.
     */
    private fun frames(ms: Long) = repeat((ms / 50).toInt()) { idle(50) }
    /**
     * Between checks it sleeps 20 ms for background threads and idles stepMs for main-thread work.
     * It fails once 15 s have passed.
     */
    private fun until(what: String, stepMs: Long = 0, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20); idle(stepMs) }
    }
    /**
     * type.type is the enum's numeric model type. tex adds a texture URL under files, and more is
     * raw JSON appended after the model. For example, obj(1, BALL) gives
     * {"id":1,"model":{"type":…,"fields":{}}}.
     */
    private fun obj(id: Int, type: ArModelEnum, fields: String = "", tex: String? = null, more: String = "") =
        """{"id":$id,"model":{"type":${type.type},"fields":{$fields}${tex?.let { ""","texture":{"url":"$files/$it"}""" } ?: ""}}$more}"""
    private fun scene(vararg objects: String, id: Int = 1, extra: String = ""): List<ArBaseNode> {
        tmp.root.resolve("scenes").mkdirs()
        // Each call overwrites scenes/<id>.json, so the latest content for an id is the one that
        // loads.
        tmp.root.resolve("scenes/$id.json").writeText("""{"scene_id":$id,"ar_objects":[${objects.joinToString()}]$extra}""")
        // ligScene has to be set before load(app) is called, because load builds the nodes from
        // it.
        player.ligScene = runBlocking { player.loadSceneFromServer(id) }
        player.load(app); idle()
        // The nodes keep the objects' order, which the destructuring in every test relies on.
        return player.ligScene!!.arObjects.map { it.node }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T {
        var c: Class<*>? = javaClass
        // Walks up the superclasses until one declares the name. If no class does, c becomes null
        // and the loop ends with an exception.
        while (true) try { return c!!.getDeclaredField(name).apply { isAccessible = true }.get(this) as T } catch (_: NoSuchFieldException) { c = c!!.superclass }
    }
    /**
     * Unlike field, this searches only the object's own class.
     */
    private fun Any.setField(name: String, value: Any) = javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
    private fun Node.param(name: String): Any? = renderable!!.material.field<Map<String, Any?>>("parameters")[name]
    /**
     * Gives the bitmap behind the texture parameter, or null when the node has no renderable or no
     * texture.
     */
    private fun Node.textured() = renderable?.let { (param("texture") as? Texture)?.field<Bitmap>("source") }
    private fun Node.view() = (renderable as ViewRenderable).view
    private fun Node.text(id: Int) = view().findViewById<TextView>(id).text.toString()

    @Test fun imagePlanesShowTheirImage() {
        val (plane, gif, sized, sizedGif, occluded) = scene(obj(1, PLANE, tex = "wide.png", more = ""","zoom":{"x":2,"y":2,"z":2}"""),
            obj(2, PLANE, tex = "anim.gif"), obj(3, PLANE_WITH_SIZE, """"width":3,"height":2""", "wide.png"),
            obj(4, PLANE_WITH_SIZE, """"is_size_scale_lock":true""", "anim.gif"), obj(5, PLANE, """"is_occlusion":true""", "wide.png"))
        until("image planes") { listOf(plane, gif, sized, sizedGif, occluded).all { it.renderable != null } }
        // the downsized bitmap (4x2 → 2x1) is the plane's texture, and the object's zoom scales it
        assertEquals(listOf(2, 1), plane.textured()!!.let { listOf(it.width, it.height) })
        assertEquals(Vector3(2f, 2f, 2f), plane.localScale)
        assertNotNull(sized.textured())
        // Without a zoom, the sized plane is scaled by 3 on every axis, the given width rather
        // than the height of 2.
        assertEquals(Vector3(3f, 3f, 3f), sized.localScale)
        // the GIFs load into the planes' views
        val gifs = listOf(gif.view() as ImageView, (sizedGif.view() as FrameLayout).getChildAt(0) as ImageView)
        until("GIFs", 50) { gifs.all { it.drawable is GifDrawable } }
        // A render priority of 3 marks the occluding plane, which gets no texture.
        assertEquals(3, occluded.renderable!!.renderPriority)
        assertNull(occluded.param("texture"))
    }

    @Test fun shapesGetTheirMaterials() {
        val (ball, occBall, cylinder, occCylinder, floor) = scene(obj(1, BALL, """"radius":0.5""", "wide.png"),
            obj(2, BALL, """"is_occlusion":true""", "wide.png"), obj(3, CYLINDER, """"radius":0.2,"height":2"""),
            obj(4, CYLINDER, """"is_occlusion":true"""), obj(5, FLOOR))
        until("ball texture") { ball.textured() != null }
        // A radius of 0.5 gives a collision box 1 wide.
        assertEquals(1f, (ball.renderable!!.collisionShape as Box).size.x, 0f)
        assertEquals(listOf(3, 3), listOf(occBall, occCylinder).map { it.renderable!!.renderPriority })
        assertNull(occBall.param("texture"))
        // The alpha is 0x50 out of 255, about 0.31.
        assertEquals(0x50 / 255f, (cylinder.param("color") as FloatArray)[3], 1e-6f)
        // A height of 2 puts the box centre at y = 1, so the cylinder stands on its base.
        assertEquals(Vector3(0f, 1f, 0f), (cylinder.renderable!!.collisionShape as Box).center)
        assertEquals(0f, (floor.param("color") as FloatArray)[3], 0f)
        // The floor's box is 1 x 1 and almost flat.
        assertEquals(Vector3(1f, 0.0001f, 1f), (floor.renderable!!.collisionShape as Box).size)
    }

    @Test fun modelLoadsAnimatesClonesAndOccludes() {
        // a 2 s animation: times 0 and 2, translations (0, 0, 0) and (0, 1, 0)
        file("robot.gltf").writeText("""{"asset":{"version":"2.0"},"nodes":[{}],"buffers":[{"byteLength":32,
            "uri":"data:application/octet-stream;base64,AAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAAAACAPwAAAAA="}],
            "bufferViews":[{"buffer":0,"byteLength":8},{"buffer":0,"byteOffset":8,"byteLength":24}],
            "accessors":[{"bufferView":0,"componentType":5126,"count":2,"type":"SCALAR","min":[0],"max":[2]},
                {"bufferView":1,"componentType":5126,"count":2,"type":"VEC3"}],
            "animations":[{"channels":[{"sampler":0,"target":{"node":0,"path":"translation"}}],"samplers":[{"input":0,"output":1}]}]}""")
        file("bad.glb").writeText("placeholder model")
        // Object 1 gives both android_texture and texture; only the android one is fetched, as the
        // check on other.gltf shows. Object 3 points at a local path, not a served URL.
        val (model, occluded, bad) = scene(
            """{"id":1,"model":{"type":8,"fields":{"fps":48,"start_frame":24,"animation_speed":2,"multiply_number":3,"multiply_range":2,"multiply_radius":1},
               "android_texture":{"url":"$files/robot.gltf"},"texture":{"url":"$files/other.gltf"}}}""",
            obj(2, MODEL, """"is_occlusion":true,"is_play":false,"is_loop_play":false""", "robot.gltf"),
            """{"id":3,"model":{"type":8,"texture":{"url":"${file("bad.glb")}"}}}""")
        model as ArModelNode; occluded as ArModelNode
        // multiply_number 3 makes three clones, which are the model's children.
        until("models and clones") { occluded.renderable != null && model.field<List<ArModelNode>>("clones").size == 3 }
        assertTrue(LocalServer.requests("/files/other.gltf").isEmpty())
        // frames 24..end of the 2 s (48 frame) animation at 48 fps: 12..48 of 24 a second, (48 - 12 + 1) / 24 s, then twice
        // as fast; the clones' animators play alike in the same list
        val anims = model.field<List<ObjectAnimator>>("animations")
        // There is one animator for the first animation of the model and of each clone.
        assertEquals((model.children + model).map { it.renderableInstance.getAnimation(0) }.toSet(), anims.map { it.target }.toSet())
        assertEquals(ObjectAnimator.INFINITE, shadowOf(anims[0]).actualRepeatCount) // the shadow runs it as a repeat count of 1
        anims.forEach { anim ->
            assertEquals(listOf(770L, anims[0].repeatCount), listOf(anim.duration, anim.repeatCount))
            assertTrue(anim.isStarted)
        }
        model.children.forEach {
            assertSame(model.renderable, it.renderable)
            // Each clone shares the model's renderable and sits between 1 and 2 from it, with a
            // factor of 1.001 for rounding.
            assertTrue(it.localPosition.length() in 1f..2f * 1.001f)
        }
        val still = occluded.field<List<ObjectAnimator>>("animations").single()
        // is_play false leaves the animator unstarted, and is_loop_play false gives it a repeat
        // count of 0.
        assertFalse(still.isStarted)
        assertEquals(0, still.repeatCount)
        // without fps the model's animation plays over its own 2 s
        occluded.startAnimation(); frames(1000)
        // After 1000 ms of frames, the animation stands at frame 24, give or take 2.
        assertEquals(24f, occluded.renderableInstance.getAnimation(0).field<Int>("frame").toFloat(), 2f)
        assertSame(occluded.occlusionMaterial, occluded.renderable!!.material)
        assertNull(bad.renderable) // no glTF: it fails to load
    }

    @Test fun videoPlaysIntoAChromaKeyedPlane() {
        System.setProperty(PLAYER_STATES, "EMULATE") // a call the player's state does not allow errs it, as on a device
        // pano.mp4 as a local path yields no metadata, so its size cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("${file("pano.mp4")}"), IllegalArgumentException("no metadata"))
        val (video, unsized) = scene(obj(1, VIDEO, """"hue_angle":120""", "clip.mp4", ""","events":[{"id":1,"actions":[]}]"""),
            """{"id":2,"model":{"type":${VIDEO.type},"texture":{"url":"${file("pano.mp4")}"}}}""")
        video as ArVideoNode; unsized as ArVideoNode
        // active before it is prepared, it starts once it is; a local file of unreadable size still plays
        until("video plane") { video.renderable != null && video.getPlayer()!!.isPlaying && unsized.getPlayer()!!.isPlaying }
        // 0.5625 is 1080 / 1920, from clip.mp4's reported size.
        assertEquals(0.5625f, (video.renderable!!.collisionShape as Box).size.y, 1e-6f)
        assertTrue(video.param("videoTexture") is ExternalTexture)
        assertEquals(false, video.param("disableChromaKey"))
        // hue_angle 120 reaches hueColor as it is.
        assertEquals(listOf(120f, 0.675f), listOf(video.param("hueColor"), video.param("keyAlpha")))
        val (max, min) = listOf("maxColor", "minColor").map { video.param(it) as FloatArray }
        assertEquals(1f, max[1], 1e-6f)
        // Both key colour bounds favour green: green is above red in max and min, and above blue
        // in min.
        assertTrue(max[0] < max[1] && min[0] < min[1] && min[2] < min[1])
        assertTrue(video.getPlayer()!!.isLooping)
        video.setVideoSource("$files/pano.mp4") // a new source replaces the one it plays
        assertEquals(DataSource.toDataSource("$files/pano.mp4"), shadowOf(video.getPlayer()).dataSource)
    }

    @Test fun previewVideoSwapsToTheVideoOnTap() {
        val (node) = scene(obj(1, PREVIEW_VIDEO, """"preview_url":"$files/wide.png"""", "clip.mp4",
            ""","location":{"x":1},"zoom":{"x":2,"y":2,"z":2},"events":[{"id":1,"actions":[]}]"""))
        node as ArPreviewVideoNode
        val preview = node.children.filterIsInstance<ArPlaneNode>().single()
        val video = node.videoNode
        until("preview image") { preview.textured() != null && video.renderable != null }
        // the video sits at its parent's origin, and the parent alone has the events
        assertEquals(listOf(Vector3(), Vector3.one()), listOf(video.localPosition, video.localScale))
        assertNotNull(node.onClickListener)
        assertNull(video.onClickListener)
        assertFalse(video.isEnabled || video.getPlayer()!!.isPlaying) // is_play left out, it still waits for the tap
        preview.onClickListener!!(preview)
        // Tapping the preview disables it, and the next check shows the video enabled and playing.
        assertFalse(preview.isEnabled)
        assertTrue(video.isEnabled && video.getPlayer()!!.isPlaying)
    }

    @Test fun streamingVideoPlaysSegmentsShowsPreviewAndRetriesAfterHttpError() {
        val url = "$files/live/none.m3u8"
        file("live/v").mkdirs()
        file("live/master.m3u8").writeText("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv/index.m3u8\n")
        file("live/v/index.m3u8").writeText("#EXTM3U\n#EXTINF:1.0,\nseg0.aac\n#EXTINF:1.0,\nseg1.aac\n#EXT-X-ENDLIST\n")
        // five ADTS frames (AAC LC, 44.1 kHz, stereo, 64 bytes each, zero payload) that the progressive extractor reads
        val aac = List(5) { byteArrayOf(-1, -15, 0x50, -128, 8, 0x1F, -4) + ByteArray(57) }.reduce(ByteArray::plus)
        listOf("seg0.aac", "seg1.aac").forEach { file("live/v/$it").writeBytes(aac) }
        // Node 1 points at a playlist with no file behind it, so it fails. Node 2 plays the master
        // playlist.
        val (node) = scene(obj(1, STREAMING_VIDEO, """"streaming_source_url":"$url","preview_url":"$files/wide.png""""),
            obj(2, STREAMING_VIDEO, """"streaming_source_url":"$files/live/master.m3u8","preview_url":"$files/wide.png""""))
        node as ArStreamingVideoNode
        // the master playlist's variant, then its segments one after another, resolved against the variant's URL
        until("segments fetched", 100) { listOf("v/index.m3u8", "v/seg0.aac", "v/seg1.aac").all { LocalServer.requests("/files/live/$it").isNotEmpty() } }
        // The failing node keeps its media item, with the URI it was given.
        assertEquals(url, node.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        val preview = node.children.filterIsInstance<ArPlaneWithSizeNode>().single()
        until("player error", 100) { node.player!!.playerError != null }
        // After the error, the player is idle and the preview stays enabled.
        assertTrue(node.player!!.playbackState == Player.STATE_IDLE && preview.isEnabled)
        val tries = LocalServer.requests("/files/live/none.m3u8").size
        // A later request for the same playlist shows that the node tries again.
        until("retry after 404", 100) { LocalServer.requests("/files/live/none.m3u8").size > tries }
        assertNotNull(preview.textured())
        // While only the preview shows, the node itself has no renderable.
        assertNull(node.renderable)
        node.resetPlayer() // the new player's preview replaces the old one
        assertTrue(preview.parent == null && node.children.filterIsInstance<ArPlaneWithSizeNode>().size == 1)
    }

    @Test fun ball360PlaysItsOwnVideo() {
        val (ball) = scene(obj(1, VIDEO_360, tex = "pano.mp4"))
        ball as Ar360BallNode
        until("360 sphere") { ball.renderable != null }
        assertTrue(DataSource.toDataSource(app, Uri.parse("$files/pano.mp4")) in media)
        assertTrue(players.single().isPlaying && players.single().isLooping)
        assertTrue(ball.param("videoTexture") is ExternalTexture)
        // The sphere's collision box is 20 across.
        assertEquals(20f, (ball.renderable!!.collisionShape as Box).size.x, 0f)
    }

    @Test fun spherePolyhedronsPutFacesOnRingsAndSpin() {
        // One floor of two faces, each 1 wide, with the floor 1 high.
        val ring = """"floor_count":1,"face_count":2,"face_width":1,"floor_height":1,"speed":2"""
        val gaps = """"floor_count":2,"face_count":1,"face_gap_list":[1]""" // a gap for the first floor only
        val (photos, objects, gapped, gapped2) = scene(
            """{"id":1,"model":{"type":13,"fields":{$ring},"texture":{"photos":["$files/wide.png","$files/tall.png"]}},"sub_events":{"1_2":[{"id":1,"actions":[]}]}}""",
            obj(2, NEW_POLYHEDRON2, ring, more = ""","children":[${obj(3, BALL)},${obj(4, PLANE, tex = "tall.png")}]"""),
            """{"id":5,"model":{"type":13,"fields":{$gaps},"texture":{"photos":["$files/wide.png","$files/tall.png"]}}}""",
            obj(6, NEW_POLYHEDRON2, gaps, more = ""","children":[${obj(7, BALL)},${obj(8, BALL)}]"""))
        until("faces") { photos.children.all { it.textured() != null } && listOf(objects, gapped, gapped2).all { it.children.size == 2 } }
        val faces = photos.children.map { it as ArPlaneWithSizeNode }
        // Face names are floor_face, both counted from 1.
        assertEquals(listOf("1_1", "1_2"), faces.map { it.name })
        assertTrue(faces[1].textured()!!.let { it.height > it.width })
        // Only face 1_2 has a sub_event, so only it gets a click listener.
        assertEquals(listOf(false, true), faces.map { it.onClickListener != null })
        assertEquals(setOf("2_1", "2_2"), objects.children.map { it.name }.toSet())
        assertTrue(objects.children.any { it is ArBallNode } && objects.children.any { it is ArPlaneNode })
        // radius (1 + 0.5) * 2 / 2π, half a floor below the centre
        (faces + objects.children).forEach {
            assertEquals(3f / (2 * Math.PI.toFloat()), hypot(it.localPosition.x, it.localPosition.z), 1e-4f)
            assertEquals(-0.5f, it.localPosition.y, 1e-6f)
        }
        frames(1000)
        // After 1 s of frames, both rings have turned, with the y component of their rotation
        // quaternion past 0.5.
        assertTrue(listOf(photos, objects).all { abs(it.localRotation.y) > 0.5f })
    }

    @Test fun snowFlakesFallOverTheArea() {
        // The zoom's x and y of 2 size the area that flakes spread over, not the node's scale.
        val (snow, spread) = scene(obj(1, SNOW, """"particle_birth_rate":4,"particle_birth_rate_variation":2,"particle_life_span":2,
            "particle_velocity":1,"particle_velocity_variation":0.5""", "flake.png", ""","zoom":{"x":2,"y":2,"z":1}"""),
            obj(2, SNOW, """"particle_velocity":1,"particle_velocity_variation":3""", "flake.png")) // its slowest velocity is below 0
        until("first flakes") { snow.children.size >= 4 && spread.children.isNotEmpty() }
        val flakes = snow.children.toList()
        // The snow node stays at scale 1, while its flakes fall within ±1 in x and y, half the
        // zoom.
        assertEquals(Vector3.one(), snow.localScale)
        flakes.forEach {
            assertTrue(abs(it.localPosition.x) <= 1f && abs(it.localPosition.y) <= 1f)
            assertEquals(7, it.renderable!!.renderPriority)
        }
        frames(1000)
        // After 1 s, every first flake has moved to positive z.
        assertTrue(flakes.all { it.localPosition.z > 0f })
        frames(6000)
        // After 7 s in all, every first flake is past its 2 s life and has been removed.
        assertTrue(flakes.all { it.parent == null })
    }

    @Test fun dashboardPollsSensorDataWithTheSceneCredential() {
        val creds = tmp.root.resolve("credentials.json")
        creds.writeText("""{"u1":{"pwd":"p1","data":{"f1":[{"displayname":"Farm A",
            "sensordata":[{"temperature":23.456,"humidity":-999,"co2":400,"luminance":1000,"radiant":12.3,"par":-999}],
            "eventdata":[{"event":"Rain"},{"event":"Wind"}]}]}}}""")
        // With interval 5, each idle(5000) below brings the next poll.
        val board = """"resource_url":"https://api.vendor.example/cred/data","interval":5,"farmland_id":"f1","cred":"farm""""
        val (left, right) = scene(obj(1, DASHBOARD, "$board,\"direction\":1"), obj(2, DASHBOARD, "$board,\"direction\":2"),
            extra = ""","credentials":{"farm":{"url":"https://api.vendor.example/cred/login","id":"u1","pwd":"p1"}}""")
        // The login through the scene's credentials must end in a token before polling can start.
        until("login") { player.ligScene!!.tokenFromCred("farm") != null && left.renderable != null && right.renderable != null }
        idle(5000)
        until("sensor data") { listOf(left, right).all { it.text(R.id.tv_name) == "Farm A" } }
        // 23.456 shows as 23.5 and 400 as 400.0, while the -999 humidity shows as --.
        assertEquals(listOf("23.5", "--", "12.3", "400.0", "Rain", "Wind"),
            listOf(R.id.tv_temperature, R.id.tv_humidity, R.id.tv_illumination, R.id.tv_co2, R.id.tv_eventdata, R.id.tv_eventdata2).map { left.text(it) })
        fun bg(node: Node) = shadowOf(node.view().findViewById<View>(R.id.dashboard_layout).background).createdFromResId
        // Direction 1 gets the left background and direction 2 the right one.
        assertEquals(listOf(R.drawable.norky_infoblock_left_mol, R.drawable.norky_infoblock_right_mol), listOf(bg(left), bg(right)))
        val body = Gson().fromJson(LocalServer.requests("/cred/data")[0]["body"], Map::class.java)
        // Each poll posts the farmland id and the token from the login.
        assertEquals(mapOf("farmlandid" to "f1", "token" to player.ligScene!!.tokenFromCred("farm")), body)
        creds.writeText(creds.readText().replace("Farm A", "Farm B"))
        idle(5000)
        until("next poll") { listOf(left, right).all { it.text(R.id.tv_name) == "Farm B" } }
        // An empty data array changes nothing, and throws nothing on the callback thread, where it would end the app.
        val thrown = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        creds.writeText("""{"u1":{"pwd":"p1","data":{"f1":[]}}}""")
        val polls = LocalServer.requests("/cred/data").size
        idle(5000)
        until("empty poll") { LocalServer.requests("/cred/data").size > polls }
        // The sleep gives an exception on the callback thread time to reach the handler before it
        // is restored.
        Thread.sleep(300)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), thrown)
        assertEquals("Farm B", left.text(R.id.tv_name))
    }

    @Test fun recommendBoardFillsFromBotResponseAndItsButtonsAct() {
        tmp.root.resolve("scenes").mkdirs()
        // Scene 2 is the one that the live room button switches to.
        tmp.root.resolve("scenes/2.json").writeText("""{"scene_id":2,"ar_objects":[${obj(5, BALL)}]}""")
        val (board) = scene(obj(1, RECOMMEND_BOARD))
        board as ArRecommendNode
        val response = Gson().fromJson("""{"data":[],"recommendations":{
            "streaming_rooms":[{"scene_id":2,"reposition_to_camera":false,"description":"Live room","thumbnail_url":"$files/wide.png"}],
            "related_links":[{"url":"https://api.vendor.example/page","description":"Web page","thumbnail_url":"$files/wide.png"}],
            "destinations":[{"name":"gate","description":"Gate","thumbnail_url":"$files/wide.png"}]}}""", BotResponse::class.java)
        board.updateWithQuestionResponse(response); idle()
        assertEquals(listOf("Live room", "Web page", "Gate"), listOf(R.id.tv_live, R.id.tv_web, R.id.tv_nav).map { board.text(it) })

        board.view().findViewById<View>(R.id.imb_web).performClick()
        val dialog = ShadowDialog.getLatestDialog() as WebViewBottomDialog
        fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).web() } }
        // Tapping the web button opens the bottom sheet on the link's URL.
        assertEquals("https://api.vendor.example/page", shadowOf(dialog.window!!.decorView.web()).lastLoadedUrl)

        // Navigator's map, camera and root are shared state, and this test sets them by hand
        // because its scene has no navigation.
        Navigator.loadMap(Navigation(marks = listOf(Mark(Vector3(0f, 0f, -2f), "gate"))))
        Navigator.camera = player.sceneView!!.scene.camera
        Navigator.rootNode = player.origin
        board.view().findViewById<View>(R.id.imb_nav).performClick()
        // Tapping the destination starts navigation to gate, which puts a target under the origin.
        assertTrue(player.origin.children.any { it is NextTargetNode })

        board.view().findViewById<View>(R.id.imb_live).performClick()
        until("switched scene") { player.ligScene?.scene?.sceneID == 2 }
        player.revertToLastScene()
        // revertToLastScene goes back to the scene that was shown before the switch.
        until("returned scene") { player.ligScene?.scene?.sceneID == 1 }
    }

    // Slips: the arrow adds its light on the main thread; release reaches LiG children after a plain one.
    @Test fun arrowLightAndReleaseOfAllChildren() {
        val arrow = ArrowNode(app)
        until("arrow light") { arrow.children.any { it.light != null } }
        val (a, b) = listOf(LiGBaseNode(app), LiGBaseNode(app)).onEach { arrow.addChild(it) }
        // The two children added after the arrow's own light are released too: each loses its
        // context and its parent.
        arrow.release()
        assertTrue(a.context == null && b.context == null && a.parent == null && b.parent == null)
    }
}
