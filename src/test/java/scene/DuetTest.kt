/*
 * Drives the two-actor scenes end to end through the example host, the way a user would. Each test
 * captures standard output into a buffer, sends events by name, then moves simulated time forward
 * in one-second steps until the expected lines show up in the captured log. It then checks the
 * scene object the actors hold, as an interaction or an activity, for completion and for cleared
 * references. village() must run before the log is read, because it is what redirects System.out.
 * restore() puts the console and the ignore flag back after every test.
 */
package scene

import app.scene.DualActorScript
import app.scene.PetActivity
import example.VillageHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import platform.Platform
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The two-actor scenes, run through the example host as a user would (events by name). */
class DuetTest {
    /**
     * The real console, kept so restore() can swap it back in after System.out has been pointed at
     * [out].
     */
    private val console = System.out
    private val out = ByteArrayOutputStream()
    /**
     * A getter, so each read returns everything printed since the last out.reset(), not a stale
     * copy.
     */
    private val log get() = out.toString()

    /** A village whose actors have no routine of their own (ignore on): they are free when the event comes. */
    private fun village(): VillageHost {
        // The flag is set before the host is created and started, so the actors it makes already
        // see it.
        Platform.ignoreActors.value = true
        // Autoflush is on so each printed line reaches the buffer at once, where runUntil can see
        // it.
        System.setOut(PrintStream(out, true))
        return VillageHost().also { it.start() }
    }

    @After
    fun restore() {
        System.setOut(console)
        Platform.ignoreActors.value = false
    }

    /** Advances in 1 s steps until every line is in the log (at most [limitS] s); false if one never came. */
    private fun VillageHost.runUntil(vararg lines: String, limitS: Int = 150): Boolean {
        // The check comes before each advance, so lines already in the log cost no time. With the
        // default limit of 150, the clock moves at most 150 s.
        repeat(limitS) {
            if (lines.all { log.contains(it) }) return true
            advance(1000)
        }
        // One last check covers lines printed during the final advance of the loop.
        return lines.all { log.contains(it) }
    }

    /**
     * Builds the four log lines of a duet: the start and the finish of each actor's part. For
     * example, parts("grandpa-photo", "grandma-photo") expects "start script: grandpa-photo for
     * grandpa" and "finish script: grandma-photo for grandma", among others. [other] defaults to
     * grandma.
     */
    private fun parts(grandpaPart: String, otherPart: String, other: String = "grandma") = arrayOf(
        "start script: $grandpaPart for grandpa", "start script: $otherPart for $other",
        "finish script: $grandpaPart for grandpa", "finish script: $otherPart for $other",
    )

    /**
     * The expected text opens a quote but never closes it, so it matches any clip whose name
     * starts with [clip]. For example, played("grandma", "photo/") matches every photo clip she
     * plays.
     */
    private fun played(actor: String, clip: String) = "spine $actor: track 0 plays \"$clip"

    @Test
    fun grandpaAndGrandmaDuetsPlayTheirRoundsAndBothEnd() {
        // Each triple holds the event name, that event's part lines, and clip prefixes that must
        // appear. The event "1" is expected to give the same photo parts as "photo".
        val duets = listOf(
            Triple("photo", parts("grandpa-photo", "grandma-photo"), listOf(played("grandpa", "photo/end"), played("grandma", "dance/happy/end"))),
            Triple("1", parts("grandpa-photo", "grandma-photo"), listOf(played("grandma", "photo/"))),
            Triple("snowball", parts("grandpa-snowball", "grandma-snowball"), listOf(played("grandpa", "play_snowballs/final"), played("grandma", "play_snowballs/final"))),
            Triple("patty_cake", parts("grandpa-patty-cake", "grandma-patty-cake"), listOf(played("grandpa", "patty_cake/consolation"), played("grandma", "patty_cake/consolation"))),
        )
        for ((event, partLines, clips) in duets) {
            // The buffer is shared by every pass of the loop, so it is emptied first; otherwise
            // the previous event's lines would satisfy this event's checks.
            out.reset()
            val host = village()
            host.command(event)
            // The reference is taken right after the command, before any time passes, because the
            // test later expects grandpa.interaction to be cleared and still needs the object to
            // check isDone.
            val duet = host.arena.grandpa.interaction
            assertTrue(event + "\n" + log, host.runUntil(*partLines))
            clips.forEach { assertTrue("$event: $it\n$log", log.contains(it)) }
            // The !! fails here if the event never set an interaction on grandpa.
            assertTrue(event, duet!!.isDone)
            assertNull(event, host.arena.grandpa.interaction)
            assertNull(event, host.arena.grandma.activity)
            // Each host is stopped inside the loop, so the next event starts with a new village.
            host.stop()
        }
    }

    @Test
    fun grandpaAndTheDogDuetsPlayTheirRoundsAndBothEnd() {
        for ((event, dogClip) in listOf("dog_play" to "grandpa/stick_play/", "sugar" to "grandpa/sugar/", "sausage" to "grandpa/eat/big_sausage")) {
            out.reset()
            val host = village()
            // The dog is put at XZ (0, 450) before each event, so every duet starts from the same
            // dog position.
            host.arena.dog.setWorldPositionXZ(geom.Point(0f, 450f))
            host.command(event)
            val duet = host.arena.grandpa.interaction
            // The stick play ends on a random round: end it after its first one.
            if (event == "dog_play") PetActivity::class.java.getDeclaredField("stopped").also { it.isAccessible = true }.set(duet, true)
            // All three dog events are expected to run grandpa's "go" script and to play a dog
            // clip under the given prefix.
            assertTrue(event + "\n" + log, host.runUntil("start script: go for grandpa", played("dog", dogClip), "finish script: go for grandpa"))
            assertTrue(event, duet!!.isDone)
            assertNull(event, host.arena.grandpa.interaction)
            host.stop()
        }
    }

    @Test
    fun grandpaAtTheDogWhileItStillStandsUpPlaysWithItThen() {
        val host = village()
        val dog = host.arena.dog
        dog.setWorldPositionXZ(geom.Point(0f, 450f))
        // Grandpa is first sent on the balalayka scene and given up to 10 s to play its start
        // clip, so that he is already out when the dog event comes.
        host.command("balalayka")
        assertTrue(log, host.runUntil(played("grandpa", "balalayika/balalayka_start"), limitS = 10))
        // The dog lies, so its walk is still standing it up when grandpa, already out, joins it.
        dog.setPose(village.animal.script.PoseType.LIE_SIDE)
        host.command("dog_play")
        // The dog has to stand up first, so this wait gets a longer 90 s limit.
        assertTrue(log, host.runUntil("start script: go for grandpa", played("dog", "grandpa/stick_play/"), limitS = 90))
        host.stop()
    }

    @Test
    fun catFightPlaysBetweenTheTwoCatsAndEndsForBoth() {
        val host = village()
        host.command("cat_fight")
        assertTrue(log, host.runUntil(played("cat", "scene/cats_fight/start"), limitS = 40))
        // The fight is taken only once its start clip has played; the !! fails if the cat holds no
        // interaction by then.
        val fight = host.arena.cat.interaction!!
        assertTrue(log, host.runUntil(played("cat", "scene/cats_fight/loop"), played("cat", "scene/cats_fight/win_"), "cat appears", limitS = 20))
        // Two more seconds after the win clip and "cat appears" are the margin in which the fight
        // must end and both cats must drop their activity and script.
        host.advance(2000)
        assertTrue(fight.isDone)
        listOf(host.arena.cat, host.arena.cat2).forEach { assertNull(log, it.activity); assertNull(it.script) }
        host.stop()
    }

    @Test
    fun grandmaAndTheCatPlayAtTheTreeAndBothEnd() {
        val host = village()
        host.command("grandma_cat_play")
        // The play is captured at once, while grandma still holds it, so isDone can be checked
        // after her reference is cleared.
        val play = host.arena.grandma.interaction!!
        assertTrue(log, host.runUntil(played("grandma", "cat/play/start"), played("cat", "grandma/play/start"),
            "finish script: goCatPlay for grandma", limitS = 60))
        // One more second passes after grandma's finish line so that the play's own end is
        // processed.
        host.advance(1000)
        assertTrue(play.isDone)
        assertNull(log, host.arena.cat.activity)
        assertNull(host.arena.cat.script)
        host.stop()
    }

    @Test
    fun grandpaBustedAsleepByTheCatPlaysHisWakeUpClipsBeforeHisPartEnds() {
        val host = village()
        host.command("fish")
        // After 200 ms grandpa's script must be a GrandpaFishing, or the cast below throws
        // ClassCastException.
        host.advance(200)
        val fishing = host.arena.grandpa.script as app.grandpa.GrandpaFishing
        // The fishing AI is replaced by the sleep scene's thinkingB, built with the fishing script
        // passed as both arguments.
        fishing.setAI(app.scene.FishingSleepScript(fishing, fishing)::thinkingB)
        // The command queue is cleared and the current command restarted, so the swapped AI takes
        // effect without waiting for queued commands.
        fishing.commandQueue.clear()
        fishing.commandQueue.startCurrentCommand()
        assertTrue(log, host.runUntil(played("grandpa", "fishing_sleep_end"), played("grandpa", "fishing_cat_busted"), limitS = 20))
        host.stop()
    }

    @Test
    fun grandmaOnTheBenchDozesOffWithTheDozingGrandpaAndBothEnd() {
        val host = village()
        host.command("bench")
        // He dozes off one idle choice in five.
        assertTrue(log, host.runUntil(played("grandpa", "bench/bench_sleep_start"), limitS = 150))
        // Grandma is put on the bench directly, only after grandpa's doze clip has played.
        host.arena.grandma.startBench()
        // Both bench scripts have to finish, so this wait gets up to 300 s.
        assertTrue(log, host.runUntil(played("grandma", "bench/sleep_start"), "finish script: grandma_bench for grandma", "finish script: grandpa_bench for grandpa", limitS = 300))
        host.stop()
    }

    @Test
    fun grandmaOnTheBenchPetsTheYawningCatAndLeavesAfterHerTime() {
        val host = village()
        // Grandma is seated before the cat event is sent, so the cat finds her already on the
        // bench.
        host.arena.grandma.startBench()
        host.command("cat")
        assertTrue(log, host.runUntil(played("grandma", "cat/pet/call"), played("cat", "grandma/pet/end"), "finish script: grandma_bench for grandma", limitS = 300))
        host.stop()
    }

    @Test
    fun theDogLiesDownToBePettedAtTheBenchAndBothEnd() {
        val host = village()
        // Grandma stays home in her testbed, so she does not sit down beside him on her own.
        host.arena.grandma.cancel()
        // The testbed event is sent after the cancel, and only then grandpa's bench event.
        host.command("test_grandma")
        host.command("bench")
        assertTrue(host.runUntil(played("grandpa", "bench/bench_sit"), limitS = 30))
        // The dog's life starts at the bench, where a bench with someone on it is visited first.
        host.arena.dog.setSpotType(spot.SpotType.BenchSpot.BENCH)
        host.command("dog")
        assertTrue(log, host.runUntil(played("dog", "lie/petting_grandpa"), played("grandpa", "bench/pet_dog"), "finish script: grandpa_bench for grandpa", limitS = 60))
        // The dog's visit ends with the petting.
        assertTrue(log, log.indexOf("finish script: dog for dog", log.indexOf(played("grandpa", "bench/pet_dog"))) > 0)
        host.stop()
    }

    /** The duet as an AI node, once grandpa's part has started it (both AIs installed). */
    private fun VillageHost.startedDuet(): DualActorScript {
        // Returns the duet only once grandpa's photo/start clip has played, within the default 150
        // s.
        val duet = arena.grandpa.interaction!!
        assertTrue(log, runUntil(played("grandpa", "photo/start")))
        return duet
    }

    @Test
    fun aDuetEndsBothSidesTogether() {
        val host = village()
        host.command("photo")
        val duet = host.startedDuet()
        assertFalse(duet.isDone)
        // Grandpa's part is saved before the cancel, since the duet may drop it afterwards.
        val grandpaPart = duet.scriptA
        // Cancelling only grandma has to mark the whole duet as done, synchronously, with no time
        // advanced.
        host.arena.grandma.cancel()
        assertTrue(duet.isDone)
        // Grandpa's side leaves the duet's AI at once, and his part, seeing grandma out of the scene, walks home.
        assertNull(grandpaPart.getAiFunction())
        assertTrue(log, host.runUntil("finish script: grandpa-photo for grandpa", limitS = 30))
        // The scene ended early, so grandpa's photo end clip must never have played.
        assertFalse(log, log.contains(played("grandpa", "photo/end")))
        host.stop()
    }

    @Test
    fun aBusyActorDelaysTheStart() {
        val host = village()
        host.command("grandma")
        // The grandma event makes her busy, so the photo duet sent next has to wait for her.
        assertTrue(host.arena.grandma.isBusy())
        host.command("photo")
        host.advance(3000)
        // After 3 s no line mentions grandpa's photo part, not even its start.
        assertFalse(log, log.contains("grandpa-photo"))
        // Once grandma's own script ends, the waiting duet takes both actors.
        host.arena.grandma.cancel()
        // Both parts must start within 5 s of the cancel.
        assertTrue(log, host.runUntil("start script: grandpa-photo for grandpa", "start script: grandma-photo for grandma", limitS = 5))
        host.stop()
    }

    @Test
    fun aPartnerOutOfTheSceneIsRefusedAndBothGoHome() {
        val host = village()
        host.command("photo")
        // Grandma's part starting (within 2 s) is the point at which her scene tag is then
        // removed.
        assertTrue(host.runUntil("start script: grandma-photo for grandma", limitS = 2))
        // Grandma loses the scene's tag before the duet starts: neither part joins, both walk home.
        host.arena.grandma.finishActivity()
        // Besides all four part lines, grandpa must log "CommandGone for grandpa".
        assertTrue(log, host.runUntil(*parts("grandpa-photo", "grandma-photo"), "CommandGone for grandpa", limitS = 30))
        assertFalse(log, log.contains(played("grandpa", "photo/start")))
        assertEquals(null, host.arena.grandpa.interaction)
        host.stop()
    }
}
