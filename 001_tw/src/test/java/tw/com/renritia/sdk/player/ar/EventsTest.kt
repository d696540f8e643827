package tw.com.renritia.sdk.player.ar

import com.google.ar.sceneform.math.Vector3
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.LocalServer

// P5: each event type of an object starts its action groups
@RunWith(RobolectricTestRunner::class)
class EventsTest : EventsFixture() {

    // TOUCH: a tap on the node logs the click and reports it, then the groups run in id order, each after the one before
    @Test fun touchLogsReportsAndRunsGroupsInOrder() {
        start(7 to ball(1, ev(1, ui("last", 5), ui("first", 1), act(14, """"delay_time":1,"group":2"""), ui("second", 3))))
        val clicks = mutableListOf<String>()
        player.gaBtnClickListener = { clicks += it }
        tap(500f, 500f) // the view's centre looks straight at the ball 2 m ahead
        until { said.size == 3 }
        assertEquals(listOf("first", "second", "last"), said)
        assertEquals(listOf("1"), clicks)
        until { LocalServer.requests("/logs").isNotEmpty() }
        assertTrue(LocalServer.requests("/logs").single()["body"]!!.contains("\"obj_id\": 1"))
    }

    // LOCATION: fires when the camera comes within activate_distance, once per approach
    @Test fun locationFiresOncePerApproach() {
        start(7 to ball(1, ev(5, ui("near"), values = """{"activate_distance":1}""")))
        val camera = view.scene.camera
        pump(200)
        assertTrue(said.isEmpty())
        camera.worldPosition = Vector3(0f, 0f, -1.5f)
        until { said.size == 1 }
        pump(500)
        assertEquals(1, said.size)
        camera.worldPosition = Vector3.zero()
        pump(200)
        camera.worldPosition = Vector3(0f, 0f, -1.5f)
        until { said.size == 2 }
    }

    // PROXIMITY_ENTER / PROXIMITY_LEAVE of one object: fire when a reading crosses the distance inwards / outwards
    @Test fun proximityEnterAndLeave() {
        val d = """{"distance":1}"""
        start(7 to ball(1, ev(10, ui("enter"), values = d), ev(11, ui("leave"), values = d)))
        val camera = view.scene.camera
        pump(200)
        camera.worldPosition = Vector3(0f, 0f, -1.5f)
        until { said.isNotEmpty() }
        pump(300)
        camera.worldPosition = Vector3.zero()
        until { said.size == 2 }
        pump(300)
        assertEquals(listOf("enter", "leave"), said)
    }

    // LOOK_AT: the node's look timer runs the actions every look_at_time seconds
    @Test fun lookAtFiresEveryLookTime() {
        start(7 to ball(1, ev(6, ui("look"), values = """{"look_at_time":0.5}""")))
        until { said.size >= 3 }
        assertTrue(said.all { it == "look" })
    }

    // REPEAT_FOREVER: the groups run pass after pass from registration on, until the scene is unloaded
    @Test fun repeatForeverRunsPassAfterPass() {
        start(7 to ball(1, ev(7, act(3, """"direction_x":1,"time":1"""))))
        val ball = node(1)
        until { ball.localPosition.x >= 3f }
        player.unloadScene()
        pump(1500) // the move under way ends
        val x = ball.localPosition.x
        pump(2500)
        assertEquals(x, ball.localPosition.x, 0f)
    }

    // PERIOD_TRIGGER: inside a period the hidden node shows and its actions run; when the period ends their run is
    // cancelled and it hides, whether they still run (1: a move that waits 600 s to start) or have finished (2);
    // a period whose bounds do not parse (zone offset with a colon) is skipped
    @Test fun periodShowsNodeRunsActionsThenHides() {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
        val now = System.currentTimeMillis()
        val period = format.format(Date(now - 60_000)) + ">" + format.format(Date(now + 12_000))
        val colon = "2020-01-01T00:00:00+08:00>2099-01-01T00:00:00+08:00"
        val values = """{"periods":"[\"$colon\",\"$period\"]"}"""
        val hidden = ""","is_hidden":true"""
        start(7 to ball(1, ev(12, ui("in", 1), act(3, """"direction_x":1,"time":0.1,"delay_time":600,"group":2"""), ui("never", 3),
            values = values), fields = hidden) + "," + ball(2, ev(12, act(7), values = values), fields = hidden))
        assertFalse(node(1).isEnabled)
        until { node(1).isEnabled }
        until { said == listOf("in") }
        until { !node(1).isEnabled && !node(2).isEnabled }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600)) // the move's wait is over
        pump(3000)
        assertEquals(listOf("in"), said)
    }

    // CRON_TRIGGER: checked once a minute; a moment matching the time of the check runs the actions
    @Test fun cronRunsOnMatchingMoment() {
        // this minute and the next two, so a slow start still matches; 1 has all 5 fields, 2 leaves out the month (any month)
        val soon = (0..2).map { Calendar.getInstance().apply { add(Calendar.MINUTE, it) } }
        val (m, h) = listOf(Calendar.MINUTE, Calendar.HOUR_OF_DAY).map { f -> soon.map { it[f] }.distinct().joinToString(",") }
        fun cron(id: Int, moments: String) = ball(id, ev(8, act(3, """"direction_x":1,"time":0.1"""), values = """{"moments":"$moments"}"""))
        start(7 to cron(1, "$m $h * * *") + "," + cron(2, "$m $h * *"))
        pump(1000)
        assertEquals(0f, node(1).localPosition.x, 0f)
        until(200) { node(1).localPosition.x >= 1f && node(2).localPosition.x >= 1f }
    }
}
