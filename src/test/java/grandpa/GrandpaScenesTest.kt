/*
 * Plays grandpa's scenes through the example host with the other actors ignored. Each scene is
 * sent as a console event, then the village is stepped frame by frame while a snapshot of his
 * script, current command label, clip and visibility is recorded. The tests check scene ids,
 * clips, timing and that he ends out of sight, and they estimate fishing outcome weights by
 * resetting the script thousands of times. The host is kept in a field so tearDown stops it;
 * looping tests stop and clear it each round.
 */
package grandpa

import app.grandpa.GrandpaBase
import app.grandpa.GrandpaFishing
import example.VillageHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import platform.Platform

/** Grandpa's scenes as the example host drives them: an event in, the scene to its end, him home. */
class GrandpaScenesTest {
    /**
     * One snapshot per frame: host time after the step, script id, label of the queue's current
     * command, track-0 clip (null until his skeleton loads) and visibility.
     */
    private class Frame(val t: Long, val scriptId: String?, val label: String?, val clip: String?, val visible: Boolean)

    private var host: VillageHost? = null

    @After
    fun tearDown() {
        host?.stop()
        // ignoreActors is global and set by village, so it is reset for the tests that follow.
        Platform.ignoreActors.value = false
    }

    /** A village whose other actors stay idle (`ignore on`), so only grandpa's scenes run. */
    private fun village(season: String = "summer", hour: Int = 12): VillageHost {
        // Set before the host is built and started, so the start already sees it.
        Platform.ignoreActors.value = true
        return VillageHost(season, hour = hour).also { host = it; it.start() }
    }

    /** Feeds [lines] to the host ("wait N" steps frame by frame), then runs until grandpa's script ends. */
    private fun play(vararg lines: String, limitS: Int = 400, season: String = "summer"): List<Frame> {
        val h = village(season)
        val frames = ArrayList<Frame>()
        val grandpa = h.arena.grandpa
        fun step(ms: Long) {
            val end = h.timeMs + ms
            // Steps whole frames until the clock reaches end, so a step may overshoot by part of a
            // frame.
            while (h.timeMs < end) {
                h.advance(VillageHost.FRAME_MS)
                val s = grandpa.script
                val clip = if (grandpa.isLoaded) grandpa.spineObject.state.getCurrent(0)?.animationName else null
                frames.add(Frame(h.timeMs, s?.getScriptId(), s?.commandQueue?.getCurrent()?.getLabel(), clip, grandpa.isVisible))
                // Stops once he has no script after having had one, so the frames before his first
                // scene do not end the run. This returns from step only: the loop below still
                // sends any remaining lines.
                if (s == null && frames.any { it.scriptId != null }) return
            }
        }
        // Grandma stays home in her testbed, so she does not join his bench nap on her own.
        h.arena.grandma.cancel()
        h.command("test_grandma")
        // "wait 20" steps 20000 ms; every other line is passed to host.command.
        for (line in lines) if (line.startsWith("wait ")) step(line.substring(5).toLong() * 1000) else h.command(line)
        // The final step runs up to the limit, or less once his scene ends.
        step(limitS * 1000L)
        return frames
    }

    /** Grandpa at his fishing, from the "fish" event. */
    private fun fishing(): GrandpaFishing {
        val h = village()
        h.command("fish")
        // A short advance so the fishing script is his before it is cast.
        h.advance(200)
        return h.arena.grandpa.script as GrandpaFishing
    }

    /** The label of the first command his reset queues, asleep or awake. */
    private fun GrandpaFishing.firstAfterReset(asleep: Boolean): String {
        // The queue is cleared so the first command found comes only from resetState.
        commandQueue.clear()
        // A posted "fishing_sleep" AppearAction marks him asleep, and removing it marks him awake.
        if (asleep) getTaskQueue().post(AppearAction("fishing_sleep")) else getTaskQueue().remove("fishing_sleep")
        resetState()
        // The !! fails the test if the reset queued no ScriptCommand.
        return commandQueue.findFirstMatching(app.state.ScriptCommand::class)!!.getLabel()
    }

    /**
     * Time of the first frame showing that label, or null if none did.
     */
    private fun List<Frame>.firstTime(label: String) = firstOrNull { it.label == label }?.t

    @Test
    fun eachEventPlaysItsSceneToTheEndAndBringsHimHome() {
        // event to (scene id, a clip of that scene)
        val scenes = mapOf(
            "fish" to ("grandpa_fishing" to "fishing_start"),
            "tree" to ("grandpa_apple_tree" to "mini_scene/kick_the_apple_tree"),
            "bench" to ("grandpa_bench" to "bench/bench_sit"),
            "guitar" to ("grandpa_bench" to "guitar/guitar_start"),
            "balalayka" to ("grandpa_bench" to "balalayika/balalayka_start"),
            "book" to ("grandpa_bench" to "reading/book_start"),
            "cup" to ("grandpa_coffee" to "coffee/idle_sniff"),
            "artist" to ("grandpa_artist" to "artist/start"),
            "spade" to ("grandpa_digging" to "diging/dig"),
            "pullups" to ("grandpa_pullups" to "pull_up/start"),
            "tamburin" to ("grandpa_shaman" to "schaman/dance"),
            "bucket" to ("grandpa_well" to "well/take_water"),
            "test_grandpa" to ("grandpa_testbed" to "home_out"),
            "pig_chase" to ("grandpa_pig_pursuit" to "run/0"),
            "sleigh" to ("grandpa_pig_sledding" to "sled/walk"),
        )
        // Problems are gathered rather than asserted, so one run reports every scene that went
        // wrong.
        val failures = ArrayList<String>()
        for ((event, scene) in scenes) {
            val frames = play(event)
            val (id, clip) = scene
            val last = frames.last()
            if (frames.none { it.scriptId == id }) failures.add("$event: no $id")
            if (frames.none { it.scriptId == id && it.clip == clip }) failures.add("$event: no clip $clip")
            // A script still present at the end means the 400 s limit ran out first.
            if (last.scriptId != null) failures.add("$event: still running ${last.label} at ${last.t}")
            // Pig chase and sledding run along the road and out of view; the others go in through the door.
            if (event != "pig_chase" && event != "sleigh" && last.visible) failures.add("$event: not home")
            host?.stop()
            host = null
        }
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun activitiesWithoutASceneShareOneAndSnowmanIsStamped() {
        for (event in listOf("axe", "ski", "duck", "swim", "kite", "yoga", "sunbathe", "scythe", "mushroom", "skating", "thinking", "workout", "snowman")) {
            val name = if (event == "snowman") "snowman" else event
            val frames = play(event)
            assertTrue(event, frames.any { it.scriptId == "grandpa_$name" && it.clip == "$name/start" })
            assertTrue(event, frames.any { it.clip == "$name/loop" } && frames.any { it.clip == "$name/finish" })
            // Every one of these scenes ends with him out of sight and no script running.
            assertFalse(event, frames.last().visible)
            assertEquals(event, null, frames.last().scriptId)
            // Only the snowman scene stamps a time in the landscape info.
            if (event == "snowman") assertTrue(host!!.landscape.info.getTimestamp("snowman_build_timestamp") > 0L)
            host?.stop()
            host = null
        }
    }

    @Test
    fun turnsWalkRoundTheHouseLapAfterLap() {
        val frames = play("turns", limitS = 120)
        // Over 120 s every frame stays in the walk script, so the laps repeat without ending.
        assertTrue(frames.all { it.scriptId == "grandpa_walk_around_house" })
        assertTrue(frames.count { it.label == "walkAnimation(walk/0_to_from_45)" } > 0)
        assertTrue(frames.any { it.label == "moveTo(11)" })
    }

    @Test
    fun rainSendsHimHomeEarly() {
        for (event in listOf("cup", "axe")) {
            // Rain comes 20 s in; ending before 45 s leaves him at most about 25 s to get home.
            val frames = play(event, "wait 20", "rain on")
            val home = frames.last()
            assertEquals(event, null, home.scriptId)
            assertFalse(event, home.visible)
            assertTrue("$event home at ${home.t}", home.t < 45_000)
            host?.stop()
            host = null
        }
    }

    @Test
    fun aWaitingSceneRunsAfterTheSceneThatReplacedHisCurrentOne() {
        // The tamburin waits for the fishing; the spade replaces the fishing, so the tamburin follows the digging.
        val frames = play("fish", "wait 5", "tamburin", "wait 5", "spade")
        // distinct keeps first-seen order, so this checks the order of the scenes as well as which
        // ones ran.
        assertEquals(listOf("grandpa_fishing", "grandpa_digging", "grandpa_shaman"), frames.mapNotNull { it.scriptId }.distinct())
        assertEquals(null, frames.last().scriptId)
    }

    @Test
    fun benchTimeoutIsThirtySecondsForTheBalalaikaAndThreeMinutesOtherwise() {
        val balalaika = play("balalayka").firstTime("getup")
        assertNotNull(balalaika)
        // The balalaika must get up between 30 and 60 s; the guitar below between 180 and 240 s.
        assertTrue("balalaika gets up at $balalaika", balalaika!! in 30_000..60_000)
        host?.stop()
        val guitar = play("guitar").firstTime("getup")
        assertNotNull(guitar)
        assertTrue("guitar gets up at $guitar", guitar!! in 180_000..240_000)
    }

    @Test
    fun fishingOutcomeWeights() {
        val fishing = fishing()
        val counts = HashMap<String, Int>()
        // 5000 resets with a 0.03 tolerance; the expected weights sum to 1.0 (0.7 + 0.12 + 0.054 +
        // 0.126).
        val n = 5000
        repeat(n) {
            val label = fishing.firstAfterReset(asleep = false)
            counts[label] = (counts[label] ?: 0) + 1
        }
        // idle 0.7, sleep 0.3 * 0.4, fail 0.3 * 0.6 * 0.3, catch the rest (the class comment's sums)
        val expected = mapOf("animation(fishing_idle)" to 0.7, "animation(fishing_sleep_start)" to 0.12, "fishingFail" to 0.054, "fishingSuccess" to 0.126)
        // Equal key sets mean no other first command ever appeared.
        assertEquals(expected.keys, counts.keys)
        for ((label, p) in expected) assertEquals(label, p, counts.getValue(label).toDouble() / n, 0.03)
        // Asleep, he sleeps on with chance 0.8.
        var asleep = 0
        repeat(2000) {
            if (fishing.firstAfterReset(asleep = true) == "fishing_sleep_idle") asleep++
        }
        // 2000 resets with a 0.04 tolerance around 0.8.
        assertEquals(0.8, asleep / 2000.0, 0.04)
    }

    @Test
    fun bustedByTheCatHeStillPacksUpAndGoesHome() {
        val fishing = fishing()
        val h = host!!
        val grandpa = h.arena.grandpa
        // Asleep, the cat asks (FishingBehavior) and the duet takes his part (FishingSleepScript.thinkingB).
        fishing.getTaskQueue().post(fishing.AppearAction("fishing_sleep"))
        fishing.onInteractionEvent(events.EventBus.Event("interaction_request", app.behavior.pets.FishingBehavior(), 0))
        fishing.setAI(app.scene.FishingSleepScript(fishing, fishing)::thinkingB)
        fishing.commandQueue.clear()
        fishing.commandQueue.startCurrentCommand()
        val labels = HashSet<String>()
        var t = 0
        // Steps up to 5000 frames while fishing is still his script, collecting every command
        // label seen.
        while (grandpa.script === fishing && t++ < 5_000) { h.advance(VillageHost.FRAME_MS); labels.add(fishing.commandQueue.getCurrent().getLabel()) }
        assertTrue(fishing.isFinished())
        assertTrue(labels.toString(), labels.containsAll(listOf("stopFishing", "homeEnter")))
        assertFalse(grandpa.isVisible)
    }

    @Test
    fun hisOwnDayPicksForSeasonWeatherAndHourAndPicksAgain() {
        val h = village("winter")
        val grandpa = h.arena.grandpa
        // Winter offers the sledding and the wander but not the fishing.
        val winter = grandpa.availableDayScenes().map { it.getScriptId() }
        assertTrue(winter.contains("grandpa_pig_sledding") && winter.contains("grandpa_wander"))
        assertFalse(winter.contains("grandpa_fishing"))
        h.command("rain on")
        // Rain leaves no scene to choose, and so does 23 o'clock.
        assertEquals(emptyList<String>(), grandpa.availableDayScenes().map { it.getScriptId() })
        h.command("rain off")
        h.command("hour 23")
        assertEquals(emptyList<String>(), grandpa.availableDayScenes().map { it.getScriptId() })
        h.command("hour 12")
        h.command("season summer")
        // His own day starts, and one frame lets it pick a scene.
        grandpa.start()
        h.advance(VillageHost.FRAME_MS)
        val first = grandpa.script as GrandpaBase
        // An event takes him from his own day at once; once its scene ends his day goes on.
        h.command("fish")
        h.advance(VillageHost.FRAME_MS)
        assertEquals("grandpa_fishing", grandpa.script?.getScriptId())
        // The event finishes the scene he picked for himself.
        assertTrue(first.isFinished())
        var t = 0
        // Steps until the fishing ends, up to 10000 frames, then two more frames so his day can
        // pick again.
        while (grandpa.script?.getScriptId() == "grandpa_fishing" && t++ < 10_000) h.advance(VillageHost.FRAME_MS)
        h.advance(VillageHost.FRAME_MS * 2)
        val next = grandpa.script as GrandpaBase
        assertTrue(grandpa.availableDayScenes().any { it.getScriptId() == next.getScriptId() })
    }

    @Test
    fun theCatsRequestKeepsHimAsleepOnlyTillTheDuetLetsHimGo() {
        val fishing = fishing()
        // Asleep, the cat asks and the duet takes his part; the cat's part ends first and the duet lets him go.
        fishing.getTaskQueue().post(fishing.AppearAction("fishing_sleep"))
        fishing.onInteractionEvent(events.EventBus.Event("interaction_request", app.behavior.pets.FishingBehavior(), 0))
        val duet = app.scene.FishingSleepScript(fishing, fishing)
        fishing.setAI(duet::thinkingB)
        // The duet's thinkingB is his current AI, so extracting it reports true.
        assertTrue(fishing.extractAIIfCurrent(duet::thinkingB))
        var awake = 0
        repeat(200) {
            // If he stayed asleep with chance 0.8 every time, 200 sleeping resets would have a
            // chance of 0.8^200, about 4e-20, so at least one waking is expected.
            if (fishing.firstAfterReset(asleep = true) != "fishing_sleep_idle") awake++
        }
        assertTrue("he slept through all 200 resets", awake > 0)
    }
}
