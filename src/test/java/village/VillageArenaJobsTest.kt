/*
 * Exercises the arena's own jobs through the example host: placing scene objects, wind on the
 * tree, the rain sound, toggling ignored actors, traces, the snowman's lifetime, pause and
 * dispose, the milk bowl and walk targets. start() builds a new host for a season. It can also
 * backdate the snowman's build time by moving the landscape clock past the stored timestamp,
 * before the host starts. reset() stops the host only when it was made and not already disposed.
 */
package village

import events.EventBus
import example.VillageHost
import util.MathUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import platform.Platform
import spine.SpineActor
import spine.SpineNative

/** The arena's own jobs, driven through the example host. */
class VillageArenaJobsTest {
    /**
     * Milliseconds in one day: 86,400,000.
     */
    private val day = 24 * 3600 * 1000L
    private lateinit var host: VillageHost
    /**
     * Always reads the current host's arena, so it follows the new host after start() is called
     * again.
     */
    private val arena get() = host.arena

    private fun start(snowmanAgeMs: Long? = null, season: String = "summer"): VillageHost {
        host = VillageHost(season)
        if (snowmanAgeMs != null) {
            // The timestamp is stored first, then the clock is set to that timestamp plus the age.
            // Both happen before start(), so the arena sees the aged snowman from the outset.
            host.landscape.info.setGmtTimestamp("snowman_build_timestamp")
            host.landscape.context.moment.time = host.landscape.info.getTimestamp("snowman_build_timestamp") + snowmanAgeMs
        }
        host.start()
        return host
    }

    private fun names() = arena.container.children.map { it.name }
    private fun child(name: String) = arena.container.getChildByName(name) as SpineActor

    @After
    fun reset() {
        // isInitialized covers tests that fail before start(). The dispose check skips hosts a
        // test already stopped, since a second dispose throws.
        if (::host.isInitialized && !arena.isDisposed) host.stop()
        Platform.ignoreActors.value = false
    }

    @Test
    fun attachPlacesTheSceneObjectsAndStartsTheActors() {
        start()
        val names = names()
        for (n in listOf("door_spn", "well_spn", "stump_spn", "tree_spn", "tree_add_spn", "grandpa", "grandma", "tractor")) {
            assertTrue(n, n in names)
        }
        // Two separate children are both named "cat".
        assertEquals(2, names.count { it == "cat" })
        assertSame(child("tree_spn"), arena.tree)
        // Without a build timestamp no snowman is placed.
        assertFalse("snowman_spn" in names)
        // Started: the tractor parks hidden, the flock puts out its chickens.
        assertFalse(child("tractor").isVisible)
        assertTrue(child("chicken0").isVisible)
        // A season change updates the flock: no chickens out in winter.
        host.command("season winter")
        assertFalse(child("chicken0").isVisible)
    }

    @Test
    fun windBendsTheTreeAndPlaysTheStormForStrengthAndSeason() {
        start()
        val treeStorm = arena.treeSpineObject!!.state.getCurrent(1)!!
        val leaves = child("tree_add_spn")
        host.command("wind 10")
        // strength = 0.6125 × 100 / 137.8125 ≈ 0.4444. For wind 10, the tree's storm track gets
        // alpha −0.4444.
        val strength = 0.6125f * 100 / 137.8125f
        assertEquals(-strength, treeStorm.alpha, 1e-5f)
        // Positive wind faces the leaves with direction 1; negative wind gives direction 2, as
        // checked below.
        assertEquals(1, leaves.direction)
        var entry = leaves.spineObject.state.getCurrent(0)!!
        assertEquals("autumn_storm_leaf2", entry.animationName)
        assertTrue(entry.loop)
        // The leaves' time scale grows with strength: interpolate(strength, 0.2, 1) × 1.2 + 0.35.
        assertEquals(MathUtil.interpolate(strength, 0.2f, 1f) * 1.2f + 0.35f, entry.timeScale, 1e-5f)

        host.command("season winter")
        host.command("wind -20")
        // Wind −20 in winter gives the tree alpha exactly 1.
        assertEquals(1f, treeStorm.alpha, 1e-5f)
        assertEquals(2, leaves.direction)
        entry = leaves.spineObject.state.getCurrent(0)!!
        assertEquals("winter_storm_snow3", entry.animationName)

        // Calm: nothing new, the running storm is let run out.
        host.command("wind 1")
        // The calm keeps the same entry and only turns off its looping, so the clip plays out.
        assertSame(entry, leaves.spineObject.state.getCurrent(0))
        assertFalse(entry.loop)
    }

    @Test
    fun rainSoundStartsOnceAndStopsWithTheRain() {
        start()
        var posts = 0
        arena.eventBus.addListener("rain", object : EventBus.EventListener {
            override fun onEvent(event: Any) {
                posts++
            }
        })
        host.command("rain on")
        assertTrue(arena.eventBus.isPlaying("rain"))
        // Another weather change while it is raining must not post the sound again.
        host.landscape.context.weather.changed()
        assertEquals(1, posts)
        host.command("rain off")
        assertFalse(arena.eventBus.isPlaying("rain"))
    }

    @Test
    fun ignoringActorsRecreatesThemUnstartedAndClearingStartsThem() {
        start()
        val oldGrandpa = arena.grandpa
        host.command("ignore on")
        // 40 ms lets the actors be recreated before the old grandpa is checked.
        host.advance(40)
        assertTrue(oldGrandpa.isDisposed)
        assertNotSame(oldGrandpa, arena.grandpa)
        // With actors ignored the tractor shows and no chickens exist. Clearing the flag reverses
        // both.
        assertTrue(child("tractor").isVisible)
        assertFalse("chicken0" in names())
        host.command("ignore off")
        host.advance(40)
        assertFalse(child("tractor").isVisible)
        assertTrue("chicken0" in names())
    }

    @Test
    fun traceCanBeShownAgainAfterHiding() {
        start()
        // Done twice to prove the trace can be shown again after being hidden.
        repeat(2) {
            arena.setActorTraceVisible(arena.tree, true)
            assertTrue("tree_spn_trace" in names())
            arena.setActorTraceVisible(arena.tree, false)
            assertFalse("tree_spn_trace" in names())
            assertNull(arena.tree.trace)
        }
    }

    @Test
    fun snowmanStaysSevenDays() {
        // A snowman built 6 days ago is still shown; one built 8 days ago is gone, along with its
        // spine object.
        start(snowmanAgeMs = 6 * day, season = "winter")
        assertTrue(child("snowman_spn").isVisible)
        host.stop()
        start(snowmanAgeMs = 8 * day, season = "winter")
        assertFalse("snowman_spn" in names())
        assertNull(arena.snowmanSpineObject)
    }

    @Test
    fun pauseDetachAndDisposeAndASecondDisposeThrows() {
        start()
        arena.play(false)
        assertTrue(arena.mediaGroup.isPaused)
        arena.play(true)
        assertFalse(arena.mediaGroup.isPaused)
        // The bowl is put out so the stop must also clear the "milk_bowl" event.
        arena.milk.ensureBowl()
        val tree = arena.treeSpineObject!!
        // The manager id is read before stop, since the check comes after dispose.
        val manager = arena.spineManagerId
        host.stop()
        assertTrue(arena.container.children.isEmpty())
        assertTrue(arena.grandpa.isDisposed)
        assertFalse(arena.eventBus.isSet("milk_bowl"))
        assertTrue(tree.isDisposed)
        assertFalse(SpineNative.runtime.checkConsistency(manager))
        // The host already disposed the arena, so this second dispose must throw
        // IllegalStateException.
        try {
            arena.dispose()
            throw AssertionError("second dispose passed")
        } catch (e: IllegalStateException) {
        }
    }

    @Test
    fun milkBowlIsPutOutFilledEmptiedAndTakenIn() {
        start()
        val bowl = arena.milk
        bowl.ensureBowl()
        assertTrue(bowl.isOut())
        assertTrue(arena.eventBus.isSet("milk_bowl"))
        val track = child("bowl").spineObject.state.getCurrent(0)!!
        // The fill maps onto the bowl clip's trackTime: 0.5 gives 0.5 s.
        bowl.fill = 0.5f
        assertEquals(0.5f, track.trackTime, 1e-5f)
        assertTrue(bowl.hasContent())
        // −1 moves the bowl clip's trackTime to 1, and the bowl then reports no content.
        bowl.fill = -1f
        assertEquals(1f, track.trackTime, 1e-5f)
        assertFalse(bowl.hasContent())
        bowl.removeBowl()
        assertFalse(bowl.isOut())
        assertFalse("bowl" in names())
    }

    @Test
    fun aNodeTargetIsAheadByItsFixedXOffset() {
        start()
        val script = arena.dog.script as LandscapeScript
        // The target is node 8 with a fixed x offset of 100. The dog stands 50 to the right of the
        // node and faces direction 2, and the target must count as ahead of it.
        val target = WalkTarget(8).apply { xOffset = 100f }
        arena.dog.worldX = arena.spotGraph.node(8).position().values()[0] + 50f
        script.direction = 2
        assertTrue(target.isAheadOf(script))
    }

    @Test
    fun windRisingAgainAfterACalmPlaysTheStormAgain() {
        start()
        val leaves = child("tree_add_spn")
        host.command("wind 10")
        // The calm is let run for 2 s before the wind rises again, and the storm clip must loop
        // once more.
        host.command("wind 1")
        host.advance(2000)
        host.command("wind 10")
        val entry = leaves.spineObject.state.getCurrent(0)!!
        assertEquals("autumn_storm_leaf2", entry.animationName)
        assertTrue(entry.loop)
    }
}
