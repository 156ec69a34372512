/*
 * Checks shots (frozen tableaux), season tracks and the seasonal action list. Each test builds a
 * village for one season, either in demo mode (actors loaded but not started) or with actors
 * ignored. It then sends "shot", "track", "season" or "wind" commands and reads back clips,
 * positions and landscape settings. The host is kept in a field so tearDown can stop it. tearDown
 * also resets the global flags Platform.isDemo, Platform.ignoreActors and GameState.shotMode,
 * which would otherwise leak into later tests.
 */
package shots

import app.behavior.scene.DigBehavior
import app.grandpa.GrandpaFishing
import cat.CatIdleBehavior
import cat.CatLyingBehavior
import cow.GrazeEffect
import dog.TrailBehavior
import dog.WalkerBehavior
import example.VillageHost
import game.GameState
import grandma.GrandmaMilkCow
import grandpa.GrandpaAutumn
import grandpa.GrandpaJump
import grandpa.GrandpaRunThrough
import horse.RunBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import platform.Platform
import rs.lib.mp.spine.SpineTrackEntry
import spine.SpineActor
import village.fishKind

/** The shots, tracks and the seasonal action list, driven through the example host. */
class ShotsTest {
    /**
     * Nullable, so tearDown still runs cleanly when a test fails before village() is called.
     */
    private var host: VillageHost? = null

    /** A started village in [season] whose actors are not started: in demo mode (as shots are played) or ignored. */
    private fun village(season: String, demo: Boolean = true): VillageHost {
        Platform.isDemo = demo
        // Demo and ignore are always opposite here: a non-demo village has its actors ignored
        // instead.
        Platform.ignoreActors.value = !demo
        // The extra 200 ms lets the started village settle before any command is sent.
        return VillageHost(season).also { host = it; it.start(); it.advance(200) }
    }

    @After
    fun tearDown() {
        host?.stop()
        Platform.isDemo = false
        Platform.ignoreActors.value = false
        GameState.shotMode = false
    }

    /**
     * Track 0's current entry. An actor with no clip fails the test by name instead of with a null
     * error.
     */
    private fun pose(actor: SpineActor): SpineTrackEntry =
        actor.spineObject.state.getCurrent(0) ?: throw AssertionError("${actor.name} shows no clip")

    /** The actor stands frozen on [anim] at [frame] (30 fps). */
    private fun assertFrozen(actor: SpineActor, anim: String, frame: Int) {
        // [frame] is turned into seconds at 30 fps, so frame 60 must sit at a trackTime of 2.0 s,
        // and frame 124 at about 4.133 s.
        val entry = pose(actor)
        assertEquals(actor.name, anim, entry.animationName)
        assertEquals(actor.name, frame / 30f, entry.trackTime, 1e-4f)
        assertTrue(actor.name, entry.isStopped)
    }

    /**
     * Index 0 of the tile's coordinates is compared with worldX below, and index 1 with worldZ.
     */
    private fun tile(h: VillageHost, i: Int) = h.arena.tileGrid.getTile(i).position.coords()

    @Test
    fun summerShotFreezesEachActorOnItsClipAndPlace() {
        val h = village("summer")
        val a = h.arena
        h.command("shot village_summer")
        h.advance(2000)
        assertFrozen(a.grandpa, "bench/bench_sleep_start", 60)
        assertFrozen(a.grandma, "bench/idle", 0)
        // Unstarted in demo mode, she makes no choice of her own.
        assertNull(a.grandma.script)
        assertFrozen(a.dog, "idle/lie_default", 0)
        assertFrozen(a.cat, "idle/tree_idle", 0)
        assertFrozen(a.cow, "pasture/default_head_pinching_grass", 0)
        val bench = tile(h, 34)
        // Both old people sit at the bench tile's x plus their own seat offset.
        assertEquals(bench[0] + a.benchController.getSeatOffset(a.grandpa), a.grandpa.worldX, 0.01f)
        assertEquals(bench[0] + a.benchController.getSeatOffset(a.grandma), a.grandma.worldX, 0.01f)
        assertEquals(bench[1] + 65f, a.grandma.worldZ, 0.01f)
        assertEquals(tile(h, 5)[0] + 180f, a.dog.worldX, 0.01f)
        assertEquals(tile(h, 8)[0], a.cat.worldX, 0.01f)
        assertEquals(2, a.cat.direction)
        assertEquals(tile(h, 42)[0] + 150f, a.cow.worldX, 0.01f)
        // The summer shot leaves shot mode off, unlike the new year shot, which turns it on.
        assertFalse(GameState.shotMode)
    }

    @Test
    fun newYearShotSetsTheNightSceneAndFreezesTheWinterCast() {
        val h = village("winter")
        val a = h.arena
        val l = h.landscape
        // The snowman is taken before the shot, since the shot moves it into a holder actor.
        val snowman = a.extraSpineObject ?: throw AssertionError("demo mode loads the snowman")
        h.command("shot village_new_year")
        h.advance(2000)
        assertTrue(GameState.shotMode)
        assertEquals(0.25, l.context.environment.light.level, 1e-9)
        assertEquals(0x6C798A, l.context.tint.color)
        assertEquals(60f, l.view.camera.fieldOfView)
        // The focus point sits at 68 % of the camera width; for a width of 1000 that is 680.
        assertEquals(l.view.camera.width * 0.68f, l.view.camera.focusPoint.x, 0.01f)
        assertFalse(a.overlay.visible)
        assertEquals(550f, l.depthRange.nearZ)
        assertEquals(690f, l.depthRange.farZ)
        // Only the first four actor-list toggles are checked: on, off, on, on.
        assertEquals(listOf(true, false, true, true), l.actorList.entries.take(4).map { it.toggle.switchedOn })
        assertEquals(60f, l.sky.height)
        // The snowman is frozen, turned and shifted inside its actor.
        assertFalse(snowman.isPlaying)
        // The cast fails unless the shot has put the snowman inside a SpineActor.
        val holder = snowman.parent as SpineActor
        assertEquals(2, holder.direction)
        assertFrozen(a.grandpa, "patty_cake/confused", 124)
        assertFrozen(a.grandma, "patty_cake/confused", 124)
        assertFrozen(a.dog, "idle/howls", 56)
        assertFrozen(a.cat, "sit/sit_lick_front_start", 0)
        assertEquals("winter2", a.grandpa.spineObject.skeleton.skin)
        assertEquals("winter", a.grandma.spineObject.skeleton.skin)
        // Grandpa stands 80 units to the left of grandma.
        assertEquals(a.grandma.worldX - 80f, a.grandpa.worldX, 0.01f)
        assertEquals(tile(h, 0)[1] + 50f, a.grandma.worldZ, 0.01f)
        // Played again, the snowman keeps its one holder.
        h.command("shot village_new_year")
        assertSame(holder, snowman.parent)
    }

    @Test
    fun newYearShotWithoutTheSnowmanThrowsBeforeChangingTheScene() {
        // Without demo mode no snowman is loaded, which the next line confirms.
        val h = village("winter", demo = false)
        assertNull(h.arena.extraSpineObject)
        // Only IllegalStateException is caught. Any other exception fails the test, and so does no
        // exception, through the AssertionError.
        try {
            h.command("shot village_new_year")
            throw AssertionError("no snowman: the shot must refuse")
        } catch (e: IllegalStateException) {
            // The light level is still 1.0, so nothing in the scene was changed before the throw.
            assertEquals(1.0, h.landscape.context.environment.light.level, 1e-9)
        }
    }

    @Test
    fun summerTrackStartsGoldenFishingTheDogsWalkAndTheFarGrazing() {
        val h = village("summer")
        val a = h.arena
        h.command("track summer")
        h.advance(200)
        val fishing = a.grandpa.script as GrandpaFishing
        assertEquals("goldenFish", fishing.fishKind)
        assertTrue(fishing.hasFlag(1))
        assertNotNull(a.grandma.script)
        assertTrue(a.dog.script is WalkerBehavior)
        assertEquals(2, a.dog.direction)
        assertTrue(a.cow.script is GrazeEffect)
        // toString shows the behaviour's clip set, so this pins the far grazing variant.
        assertEquals("GrazeEffect(far_graze)", a.cow.script.toString())
        assertFalse(h.landscape.scene.effects.mist.enabled)
    }

    @Test
    fun winterTrackRunsGrandpaThroughThenJumpsAfterTheDelay() {
        val h = village("winter")
        val a = h.arena
        h.command("track winter")
        h.advance(200)
        assertTrue(a.grandpa.script is GrandpaRunThrough)
        assertTrue(a.dog.script is TrailBehavior)
        assertTrue(a.cat.script is CatLyingBehavior)
        assertEquals("RunBehavior(far_walk, route=6)", (a.horse.script as RunBehavior).toString())
        // At 2600 ms after the track command grandpa is still running through.
        h.advance(2400)
        assertTrue(a.grandpa.script is GrandpaRunThrough)
        // By 2800 ms he has switched to the jump, so the delay ends between these two checks.
        h.advance(200)
        assertEquals("GrandpaJump(jump)", (a.grandpa.script as GrandpaJump).toString())
    }

    @Test
    fun autumnTrackRakesMilksAtOnceAndSetsTheMistWhichOtherTracksClear() {
        val h = village("autumn")
        val a = h.arena
        h.command("track autumn")
        h.advance(200)
        assertEquals("GrandpaAutumn(autumn)", (a.grandpa.script as GrandpaAutumn).toString())
        val milk = a.grandma.script as GrandmaMilkCow
        // The milking script carries both flags 1 and 2 at once.
        assertTrue(milk.hasFlag(1) && milk.hasFlag(2))
        assertTrue(a.cat.script is CatIdleBehavior)
        assertTrue(a.dog.script is DigBehavior)
        val mist = h.landscape.scene.effects.mist
        assertTrue(mist.enabled)
        assertEquals(listOf(0.16f, 250f, 0.5f), listOf(mist.intensity, mist.distance, mist.softness))
        // Even an unknown track name clears the mist the autumn track set.
        h.command("track no_such_track")
        assertFalse(mist.enabled)
    }

    @Test
    fun seasonalActionsFollowTheSeasonAndAreResentOnlyWhenItChanges() {
        val h = village("summer")
        // The season-bound ids and one kept in every season, in the village manifest's order.
        val ids = setOf("snowman", "sunbathe", "artist", "scythe", "sleigh", "tamburin", "ski", "duck", "swim",
            "spade", "snowball", "mushroom", "skating", "kite")
        val controller = h.landscape.seasonalActions
        var sent = 0
        // Counts how many times the action list is sent.
        h.landscape.onActionsChange.add { sent++ }
        fun shown() = controller.getActions().map { it.getId() }.filter { it in ids }
        // Going from summer to winter sends the list once.
        h.command("season winter")
        assertEquals(listOf("ski", "kite", "snowball", "skating", "snowman", "sleigh", "tamburin"), shown())
        assertEquals(1, sent)
        h.command("wind 5")
        // A wind change followed by the same season sends nothing more, so sent stays at 1.
        h.command("season winter")
        assertEquals(1, sent)
        h.command("season summer")
        assertEquals(listOf("duck", "kite", "swim", "mushroom", "sunbathe", "artist", "scythe", "tamburin"), shown())
        h.command("season spring")
        assertEquals(listOf("kite", "spade", "artist", "tamburin"), shown())
    }
}
