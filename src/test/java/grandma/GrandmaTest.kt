/*
 * Drives grandma through the example host's console commands and samples, frame by frame, her
 * track-0 clip and the script ids of both old people into lists that drop consecutive repeats. The
 * tests then assert on those sequences or stop early on a condition. Reflection reaches her
 * private availability check and skin choice so the rules can be tested directly. Every test must
 * call start first because host is lateinit. stop then tolerates a host that was never built or is
 * already disposed, and it clears the global ignoreActors flag.
 */
package grandma

import app.behavior.pets.CatLifeScript
import example.VillageHost
import location.LocationInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import spot.SpotType
import java.lang.reflect.InvocationTargetException

/** Grandma's day and her special events, driven through the example host. */
class GrandmaTest {
    private lateinit var host: VillageHost
    private val arena get() = host.arena
    private val grandma get() = arena.grandma
    private val info get() = host.landscape.info
    private val weather get() = host.landscape.context.weather

    /** Grandma's track-0 clips, her script ids and grandpa's, each without repeats, since the last [start]. */
    private val clips = ArrayList<String>()
    private val scripts = ArrayList<String>()
    private val grandpaScripts = ArrayList<String>()

    /**
     * before runs on the host ahead of start, so settings such as the hour are in place when her
     * day begins. The lists are cleared after start, so only frames run from here on count.
     */
    private fun start(season: String = "summer", rain: Boolean = false, before: VillageHost.() -> Unit = {}) {
        host = VillageHost(season, rain = rain)
        host.before()
        host.start()
        clips.clear(); scripts.clear(); grandpaScripts.clear()
    }

    @After
    fun stop() {
        // A test that failed before start leaves host unset, and some tests dispose the arena, so
        // stopping is skipped in both cases.
        if (::host.isInitialized && !arena.isDisposed) host.stop()
        // ignoreActors is a global Platform value that outlives the host, so it is reset here for
        // the tests that follow.
        platform.Platform.ignoreActors.value = false
    }

    private fun <T> MutableList<T>.note(v: T?) {
        // Skips nulls and consecutive repeats: noting a, a, b, a gives [a, b, a].
        if (v != null && lastOrNull() != v) add(v)
    }

    /** Advances up to [seconds] of host time in frames, noting clips and scripts; stops early once [until] holds. */
    private fun run(seconds: Int, until: () -> Boolean = { false }): Boolean {
        // Runs 25 frames for each second asked, so run(60) advances 1500 frames.
        repeat(seconds * 25) {
            host.advance(VillageHost.FRAME_MS)
            clips.note(grandma.spineObject.state.getCurrent(0)?.animationName)
            scripts.note(grandma.script?.getScriptId())
            grandpaScripts.note(arena.grandpa.script?.getScriptId())
            // The condition is checked after every frame, so this returns true on the first frame
            // where it holds and false after the last frame otherwise.
            if (until()) return true
        }
        return false
    }

    /** Nothing but the activity rules can decide chooseAction: the cat is off the tree, the bowl out and fresh, the cow milked. */
    private fun settle() {
        // Each step removes a trigger that would otherwise steer her choice: the cat off the tree,
        // and fresh stamps for the bowl and the milking.
        arena.cat.spot = SpotType.BenchSpot.ANY
        arena.milkBowl.placeOut()
        info.setGmtTimestamp("milk_bowl_takeout_timestamp")
        info.setGmtTimestamp("cow_milking_timestamp")
    }

    private fun available(a: GrandmaActivity): Boolean {
        // isScriptAvailable is private, so it is reached by reflection.
        val m = Grandma::class.java.getDeclaredMethod("isScriptAvailable", GrandmaActivity::class.java)
        m.isAccessible = true
        try {
            return m.invoke(grandma, a) as Boolean
        } catch (e: InvocationTargetException) {
            // Rethrows the method's own exception, so callers see the IllegalStateException and
            // not the reflection wrapper.
            throw e.cause!!
        }
    }

    @Test
    fun milkEventMilksUntilRainThenGoesHome() {
        start()
        host.command("milk")
        assertTrue(run(60) { clips.lastOrNull()?.startsWith("milk/milk") == true })
        // One of her two milking sets, "milk/start" ... or "milk/start2" ..., from start to end.
        val set = clips.last().removePrefix("milk/milk")
        assertEquals(listOf("grandma_milk_cow"), scripts)
        assertTrue("milk/start$set" in clips)
        assertTrue(info.getTimestamp("cow_milking_timestamp") > 0)
        run(3)
        // Three more seconds of milking have not reached the end clip, so only the rain below ends
        // the set.
        assertFalse("milk/end$set" in clips)
        // The sound manager's private sounds list is read by reflection to find a playing milking
        // sound.
        val sounds = arena.getSoundManager().let { g ->
            g.javaClass.getDeclaredField("sounds").apply { isAccessible = true }.get(g) as List<*>
        }
        assertTrue(sounds.any { (it as audio.SoundHandle).path.startsWith("milking_") })
        host.command("rain on")
        // The rain must bring her set's end clip within 3 s, and then a new script within 10 s.
        assertTrue(run(3) { clips.last() == "milk/end$set" })
        assertTrue(run(10) { scripts.last() != "grandma_milk_cow" })
        assertTrue("home/in" in clips)
    }

    @Test
    fun monaEventPosesOnTheBenchWhileGrandpaPaints() {
        start()
        host.command("mona")
        assertTrue(run(40) { "monalisa/reaction" in clips })
        assertEquals("grandma_bench", scripts.first())
        assertTrue("monalisa/start" in clips)
        assertTrue("grandpa_artist" in grandpaScripts)
    }

    @Test
    fun knitEventKnitsWithTheCatAndGoesHome() {
        start()
        host.command("knit")
        // The cat leaves what it does, walks to the bench and plays the ball in its knit part.
        assertTrue(run(40) { arena.cat.spineObject.state.getCurrent(0)?.animationName == "grandma/knitting/ball_playing" })
        // While the cat plays its part, the arena reports the knit activity as current.
        assertEquals("activity_knit", arena.getActivities().getCurrentActivity())
        assertTrue(run(60) { "home/in" in clips })
        // Grandma's cat/knitting clips, leaving out the default ones, must run start, ball, end
        // exactly once each and in that order.
        assertEquals(listOf("cat/knitting/start", "cat/knitting/ball_playing", "cat/knitting/end"), clips.filter { it.startsWith("cat/knitting/") && !it.endsWith("default") })
        // Going home clears the activity in the arena and on the cat.
        assertEquals(null, arena.getActivities().getCurrentActivity())
        assertEquals(null, arena.cat.activeActivityName())
    }

    @Test
    fun knitAfterIgnoreOnTookTheKnittingCatAwaySheKnitsAloneAndGoesHome() {
        start()
        host.command("knit")
        assertTrue(run(40) { arena.getActivities().getCurrentActivity() == "activity_knit" })
        // ignore on disposes the cat in its knit part and puts unstarted actors in their place.
        host.command("ignore on")
        // One second lets the ignore take effect before the clip list is cleared for the second
        // knit.
        run(1)
        clips.clear()
        host.command("knit")
        assertTrue(run(60) { "home/in" in clips })
        assertFalse("cat/knitting/ball_playing" in clips)
    }

    @Test
    fun catPlayWithTheCatNoLongerReadyEndsHerPartInItsFallback() {
        start()
        host.command("grandma_cat_play")
        // The cat loses the play's tag before her part starts: she takes the fallback.
        arena.cat.allowInteraction("")
        arena.cat.finishActivity()
        // Passes once "idle/45" has played and her script is no longer "goTarget".
        assertTrue(run(10) { "idle/45" in clips && grandma.script?.getScriptId() != "goTarget" })
    }

    @Test
    fun catStrollingAtTheTreeIsPlayedWithByHerOwnChoice() {
        start()
        arena.cat.spot = SpotType.BenchSpot.TREE
        host.command("cat")
        run(1)
        // The cat is ready to play only while it strolls there.
        assertTrue(arena.cat.canJoin("cat_play_grandma"))
        (arena.cat.script as CatLifeScript).current!!.cancel()
        assertFalse(arena.cat.canJoin("cat_play_grandma"))
        // One second lets the cat stroll again before her choices are tried.
        run(1)
        // Half her choices take the cat up while it strolls at the tree.
        assertTrue((1..40).any { grandma.cancel(); grandma.chooseAction(); grandma.activity == "cat_play_grandma" })
        val catClips = ArrayList<String>()
        // Records the cat's clips each frame and stops once her interaction is cleared.
        assertTrue(run(30) { catClips.note(arena.cat.spineObject.state.getCurrent(0)?.animationName); grandma.interaction == null })
        assertEquals("cat/play/start", clips.first { it.startsWith("cat/play/") })
        // The cat's last grandma/play clip ends in "/end" or "/catch", so the play reaches one of
        // its endings.
        assertTrue(catClips.filter { it.startsWith("grandma/play/") }.last().let { it.endsWith("/end") || it.endsWith("/catch") })
    }

    @Test
    fun grandmaEventStartsOnlyAnAvailableActivity() {
        start(rain = true)
        // settle removes the other triggers, so only the activity rules decide.
        settle()
        // The choice is random, so six rounds show the result is not luck.
        repeat(6) {
            host.command("grandma")
            // The bench is for dry weather, so in the rain only the chores remain.
            assertEquals("grandma_chores", grandma.script?.getScriptId())
            grandma.cancel()
        }
    }

    @Test
    fun testGrandmaSendsHerHomeAndTwoRunsTheDebugScript() {
        start()
        host.command("test_grandma")
        // The testbed takes her indoors; the run stops once she is no longer visible.
        assertTrue(run(5) { !grandma.isVisible })
        assertEquals(listOf("grandma_testbed"), scripts)
        grandma.cancel()
        scripts.clear(); clips.clear()
        host.command("2")
        // The "2" command starts grandma_extra at once, before any frame runs.
        assertEquals("grandma_extra", grandma.script?.getScriptId())
        assertTrue(run(8) { grandma.script?.getScriptId() != "grandma_extra" })
        // At least one "idle/default" clip plays before the debug script ends.
        assertTrue(clips.count { it == "idle/default" } >= 1)
    }

    @Test
    fun activityRules() {
        start()
        // Built directly only to be passed to the availability check; they are never run.
        val bench = GrandmaBench()
        val chores = GrandmaChoresActivity()
        assertTrue(available(bench))
        // Hours are inclusive at both ends (bench 8..20).
        for ((h, ok) in listOf(7 to false, 8 to true, 20 to true, 21 to false)) {
            host.command("hour $h")
            assertEquals("hour $h", ok, available(bench))
        }
        host.command("hour 12")
        // Temperature range (bench from 8 °C), the felt temperature winning when provided.
        weather.temperature.isProvided = true
        weather.temperature.value = 7.9f
        assertFalse(available(bench))
        weather.temperature.value = 8f
        assertTrue(available(bench))
        weather.apparent.temperature.isProvided = true
        weather.apparent.temperature.value = 2f
        assertFalse(available(bench))
        // Cleared so the 36 °C below is judged by the air temperature.
        weather.apparent.temperature.isProvided = false
        // Walk advice (above 35 °C) stops the bench but not the milking, which ignores it.
        weather.temperature.value = 36f
        assertFalse(available(bench))
        assertTrue(available(GrandmaMilkCow()))
        weather.temperature.isProvided = false
        // Precipitation: the chores go on in the rain, the bench does not.
        host.command("rain on")
        assertFalse(available(bench))
        assertTrue(available(chores))
        host.command("rain off")
        // Season: no bench in winter.
        host.command("season winter")
        assertFalse(available(bench))
        assertTrue(available(chores))
        // An activity without a seasonal entry is an error, not a no.
        assertTrue(runCatching { available(GrandmaExtraScript()) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun idleClipOfAQuietNightPlaysOn() {
        // The hour is set before start, so her day begins at night.
        start { command("hour 3") }
        run(60)
        val idle = grandma.spineObject.state.getCurrent(0)!!
        assertEquals("walk/0", idle.animationName)
        // A track time over 40 s after a 60 s run shows the clip has not been restarted within the
        // last 40 s.
        assertTrue(idle.trackTime > 40f)
    }

    @Test
    fun skinIsChosenOnceByWinterOrSideAndTapCyclesIt() {
        start()
        val skin = { grandma.spineObject.skeleton.skin }
        val choose = Grandma::class.java.getDeclaredMethod("onSkinReady").apply { isAccessible = true }
        fun chooseAfresh(): String? {
            // Clearing skinName lets onSkinReady choose again; the call at 402 leaves it set and
            // so keeps "winter".
            grandma.skinName = null
            choose.invoke(grandma)
            return skin()
        }
        assertEquals("russian", skin())
        host.landscape.context.locationInfo.side = LocationInfo.CompassDirection.WEST
        assertEquals("american", chooseAfresh())
        host.command("season winter")
        assertEquals("winter", chooseAfresh())
        // Chosen once: a later skin-ready keeps it.
        host.command("season summer")
        choose.invoke(grandma)
        assertEquals("winter", skin())
        host.landscape.context.locationInfo.side = LocationInfo.CompassDirection.EAST
        assertEquals("russian", chooseAfresh())
        // The tap cycle starts from index 0 whatever the skin, so the first tap shows "swim".
        val seen = (1..3).map { host.command("tap grandma"); skin() }
        assertEquals(listOf("swim", "winter", "russian"), seen)
        // With the arena disabled, a tap leaves the skin unchanged.
        arena.enabled = false
        host.command("tap grandma")
        assertEquals("russian", skin())
    }

    @Test
    fun bowlIsPutBackWithinFifteenMinutesAndTakenInAfter() {
        start()
        // The bowl is in when the village starts.
        assertFalse(arena.milkBowl.isOut())
        // Taken out just now: her start puts it back out.
        info.setGmtTimestamp("milk_bowl_takeout_timestamp")
        grandma.start()
        assertTrue(arena.milkBowl.isOut())
        // Out for longer than 15 minutes (no stamp): the next choice brings it in.
        arena.cat.spot = SpotType.BenchSpot.ANY
        // A reset stamp reads as 0, which counts as out for longer than 15 minutes.
        info.resetTimestamp("milk_bowl_takeout_timestamp")
        grandma.chooseAction()
        assertEquals("grandma_milk_bowl", grandma.script?.getScriptId())
        assertTrue(run(60) { !arena.milkBowl.isOut() })
        // Bringing the bowl in resets its stamp to 0.
        assertEquals(0L, info.getTimestamp("milk_bowl_takeout_timestamp"))
        // With the bowl in, each choice takes it out one time in eight, stamping the time.
        grandma.cancel()
        // Up to 200 choices at 1 in 8 each; all of them missing has a chance of (7/8)^200, about
        // 2.5e-12. Once the bowl script is chosen, the remaining rounds do nothing.
        repeat(200) {
            if (grandma.script?.getScriptId() == "grandma_milk_bowl") return@repeat
            grandma.cancel()
            arena.cat.spot = SpotType.BenchSpot.ANY
            grandma.chooseAction()
        }
        assertTrue(info.getTimestamp("milk_bowl_takeout_timestamp") > 0)
        assertTrue(run(60) { arena.milkBowl.isOut() })
    }
}
