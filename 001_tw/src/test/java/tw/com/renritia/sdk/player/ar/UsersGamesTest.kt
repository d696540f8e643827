/*
 * Robolectric tests drive SceneFormContext's user, game, log and bot calls against LocalServer,
 * which is started on a temporary folder that setup fills with users, games and bot JSON. Each
 * test builds its own player and fires asynchronous calls. It waits either through await, which
 * turns a callback into a five-second blocking future, or through until, which polls a condition.
 * The assertions check what the callbacks delivered and what LocalServer.requests recorded, such
 * as the authorization header and the request body.
 */
package tw.com.renritia.sdk.player.ar

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.server.LocalServer
import tw.com.renritia.sdk.player.model.BotResponse
import tw.com.renritia.sdk.player.model.Game
import tw.com.renritia.sdk.player.model.LightenARUser
import tw.com.renritia.sdk.player.util.AudioUtils

@RunWith(RobolectricTestRunner::class)
class UsersGamesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Hands the call a callback that completes a fresh future, then blocks up to five seconds on
     * it. If the callback never fires, get throws a TimeoutException, so the test fails there
     * instead of hanging.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T = CompletableFuture<T>().also { f -> call { f.complete(it) } }.get(5, SECONDS)
    /**
     * Polls cond every 20 ms for up to 5000 ms and then asserts it once more. A condition that
     * turns true right at the deadline still passes, and one that stays false fails with the given
     * message.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(what, cond())
    }

    @Before fun server() {
        // alice has 3 coins and one used voucher, V-7, which the first test reads back through
        // userProfile.
        tmp.root.resolve("users.json").writeText("""{"alice":{"coins":3,"vouchers":[{"id":7,"is_used":true,"serial":"V-7"}]}}""")
        // Entries 11 and 12 both belong to game_id 1 with total 2. Hitting both walks collected
        // from 1 to 2, and after a reset a hit starts at 1 again.
        tmp.root.resolve("games.json").writeText("""{
            "11":{"game_id":1,"game_type":1,"game_name":"hunt","action":3,"total":2,"data":{"action_name":"voucher"}},
            "12":{"game_id":1,"game_type":1,"game_name":"hunt","action":3,"total":2,"data":{"action_name":"voucher"}}}""")
        // Entry 4 is keyed by the prompt id that botAnswersTheQuestion sends.
        tmp.root.resolve("bot.json").writeText("""{"4":{"ai_response_text":"Gate 2","recommendations":
            {"streaming_rooms":[],"related_links":[],"destinations":[{"name":"B","description":"gate","thumbnail_url":""}]}}}""")
        // Started only after the files are written, so the first request already finds them.
        LocalServer.start(tmp.root)
    }

    // P10: register → profile; game hits → Game to the callback and to gameListener, execute() picks the listener
    // method by status and action; reset forgets the hits; a click log goes out with the user's token.
    @Test fun registeredUserPlaysAndLogs() {
        // accessToken is what registerUser signs with; it comes back below as the Bearer header of
        // the sign-up.
        val player = SceneFormContext().apply { accessToken = "scanner-token" }
        player.registerUser("alice")
        // registerUser returns before its response arrives, so the test waits for userToken to be
        // set.
        until("user token") { player.userToken != null }
        assertEquals("Bearer scanner-token", LocalServer.requests("/api/v3/ext_sign_up").single()["authorization"])
        val user = await<LightenARUser> { player.userProfile(it) }
        assertEquals(3, user.coins)
        assertEquals("V-7" to true, user.vouchers!!.single().let { it.serial to it.isUsed })

        val heard = mutableListOf<String>()
        val listened = CompletableFuture<Game>()
        player.gameListener = { listened.complete(it) }
        // Each hit waits for the Game, attaches the listeners and only then calls execute().
        // Listeners set after the callback still hear the outcome, because execute is what calls
        // them.
        fun hit(id: Int) = await<Game> { player.callGameAPI(id, it) }.apply {
            statusListener = object : Game.StatusListener {
                override fun onSuccess() { heard += "success" }
                override fun onDone() { heard += "done" }
            }
            actionListener = object : Game.ActionListener {
                override fun takeVoucherAction() { heard += "voucher" }
            }
            execute()
        }
        val first = hit(11)
        // This is an identity check: the very object given to the callback also reached
        // gameListener.
        assertTrue(first === listened.get(5, SECONDS))
        assertEquals(listOf(1, 1, 2, "hunt"), first.data!!.let { listOf(it.count, it.collected, it.total, first.gameName) })
        hit(12)
        // The first hit added only success. The second, with collected reaching total 2, added
        // done and then the voucher action.
        assertEquals(listOf("success", "done", "voucher"), heard)
        player.gamesReset()
        // gamesReset is asynchronous, and waiting for its request keeps the next hit from racing
        // it.
        until("reset") { LocalServer.requests("/api/v3/games/reset").isNotEmpty() }
        // After the reset, collected is back at 1 and the hit adds only success, as the next line
        // shows.
        assertEquals(1, hit(12).data!!.collected)
        assertEquals(listOf("success", "done", "voucher", "success"), heard)

        player.logsAPI(42)
        until("log") { LocalServer.requests("/logs").isNotEmpty() }
        val log = LocalServer.requests("/logs").single()
        assertEquals("Bearer ${player.userToken}", log["authorization"])
        // Whitespace is stripped so that the check does not depend on how the JSON body is
        // formatted.
        assertTrue(log["body"]!!.replace(Regex("\\s"), "").contains("\"log_type\":\"object_click\",\"obj_id\":42"))
    }

    // The deprecated overload signs with the token given; an unlisted user has no coins.
    @Test fun deprecatedRegisterUsesTheGivenToken() {
        val player = SceneFormContext()
        @Suppress("DEPRECATION") player.registerUser("bob", "given")
        until("user token") { player.userToken != null }
        assertEquals("Bearer given", LocalServer.requests("/api/v3/ext_sign_up").single()["authorization"])
        // bob has no entry in users.json; his profile still arrives, with 0 coins.
        assertEquals(0, await<LightenARUser> { player.userProfile(it) }.coins)
    }

    // Without a registered user the calls go out with "Bearer null"; the server refuses, the game call is retried three
    // times, and no callback or listener hears anything. registerUser without accessToken sends nothing; a refused one
    // keeps the user token.
    @Test fun unregisteredUserGetsNothing() {
        val player = SceneFormContext()
        player.registerUser("carol")
        var heard = false
        player.gameListener = { heard = true }
        player.userProfile { heard = true }
        player.callGameAPI(11) { heard = true }
        val logs = { ShadowLog.getLogsForTag("LiGPlayerSDK").map { it.msg } }
        // With no callback firing, the refusals can only be seen in the LiGPlayerSDK log, so the
        // test waits on those lines.
        until("refusals logged") { logs().any { it.startsWith("User profile: code 401") } && logs().any { it.startsWith("Game API failed with code 401") } }
        // One first attempt plus three retries makes four game requests, each with Bearer null
        // because userToken was never set.
        assertEquals(4, LocalServer.requests("/api/v3/games").count { it["authorization"] == "Bearer null" })
        assertTrue(LocalServer.requests("/api/v3/ext_sign_up").isEmpty())
        assertNull(player.userToken)
        assertTrue(!heard)
        player.userToken = "kept" // a refused sign-up (no bearer token: 401) keeps the token
        @Suppress("DEPRECATION") player.registerUser("carol", "")
        until("sign-up sent") { LocalServer.requests("/api/v3/ext_sign_up").isNotEmpty() }
        // Nothing signals the refused response, so the sleep gives it time to arrive before
        // userToken is read.
        Thread.sleep(500)
        assertEquals("kept", player.userToken)
    }

    // The bot request: a question with the action's prompt id comes back as the prompt's answer and recommendations.
    @Test fun botAnswersTheQuestion() {
        val answer = await<BotResponse> { AudioUtils.callBotApi("Where is B?", 4, it) }
        val q = answer.data.single()
        // The answer carries the question and prompt id back next to the answer text.
        assertEquals(listOf("Gate 2", "Where is B?", 4), listOf(q.ai_response_text, q.question, q.prompt_id))
        assertEquals("B", answer.recommendations.destinations.single().name)
    }
}
