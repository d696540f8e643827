package tw.com.renritia.sdk.player.ar

import com.google.ar.sceneform.math.Vector3
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

    // PROXIMITY_ENTER / PROXIMITY_LEAVE: fire when a reading crosses the distance inwards / outwards
    @Test fun proximityEnterAndLeave() {
        val d = """{"distance":1}"""
        start(7 to ball(1, ev(10, ui("enter"), values = d)) + "," + ball(2, ev(11, ui("leave"), values = d)))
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

    // REPEAT_FOREVER: the groups run pass after pass from registration on
    @Test fun repeatForeverRunsPassAfterPass() {
        start(7 to ball(1, ev(7, act(3, """"direction_x":1,"time":1"""))))
        until { node(1).localPosition.x >= 3f }
    }

    // PERIOD_TRIGGER: inside a period the hidden node shows and its actions run; when the period ends they stop and it hides
    @Test fun periodShowsNodeRunsActionsThenHides() {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
        val now = System.currentTimeMillis()
        val period = format.format(Date(now - 60_000)) + ">" + format.format(Date(now + 12_000))
        start(7 to ball(1, ev(12, ui("in", 1), act(14, """"delay_time":600,"group":2"""), ui("never", 3),
            values = """{"periods":"[\"$period\"]"}"""), fields = ""","is_hidden":true"""))
        assertFalse(node(1).isEnabled)
        until { node(1).isEnabled }
        until { said == listOf("in") }
        until { !node(1).isEnabled }
        assertEquals(listOf("in"), said)
    }

    // CRON_TRIGGER: checked once a minute; a moment matching the time of the check runs the actions
    @Test fun cronRunsOnMatchingMoment() {
        // this minute and the next two, so a slow start still matches; the loop outlives the test, so the action only moves the node
        val soon = (0..2).map { Calendar.getInstance().apply { add(Calendar.MINUTE, it) } }
        val (m, h) = listOf(Calendar.MINUTE, Calendar.HOUR_OF_DAY).map { f -> soon.map { it[f] }.distinct().joinToString(",") }
        start(7 to ball(1, ev(8, act(3, """"direction_x":1,"time":0.1"""), values = """{"moments":"$m $h * * *"}""")))
        pump(1000)
        assertEquals(0f, node(1).localPosition.x, 0f)
        until(200) { node(1).localPosition.x >= 1f }
    }
}
