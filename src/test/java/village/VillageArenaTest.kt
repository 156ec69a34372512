/*
 * Checks the arena's attach step: before start() the arena refuses special events, and after it
 * every actor is added, loaded and, except the horse, busy. Ignored actors are created but left
 * idle. A separately built SeasonalActionController that subscribes to the landscape context
 * rebuilds its actions when the season changes.
 */
package village

import example.VillageHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import platform.Platform
import spine.SpineActor
import spot.SpotType

class VillageArenaTest {
    /**
     * An actor counts as busy when it has a script or any non-null track.
     */
    private fun busy(actor: SpineActor) = actor.script != null || actor.tracks.any { it != null }

    @Test
    fun attachCreatesAndStartsEveryActorAndRefusesEventsBefore() {
        val host = VillageHost()
        // Before start() even a known event is refused.
        assertFalse(host.arena.specialEvent("fish"))
        host.start()
        host.advance(1000)
        val arena = host.arena
        val actors = listOf(arena.grandpa, arena.grandma, arena.dog, arena.cat, arena.cow, arena.horse)
        actors.forEach { assertTrue(it.name, arena.container.children.contains(it)) }
        actors.forEach { assertTrue(it.name + " loaded", it.isLoaded) }
        // The horse is left out here; it is only checked to stand on the road spot.
        actors.filter { it != arena.horse }.forEach { assertTrue(it.name + " started", busy(it)) }
        assertEquals(SpotType.BenchSpot.ROAD, arena.horse.spotType)
        assertTrue(arena.specialEvent("fish"))
        assertFalse(arena.specialEvent("no_such_event"))
        host.stop()
    }

    @Test
    fun ignoredActorsAreCreatedButNotStarted() {
        // The global flag is reset in finally, so a failing assertion cannot leak it into other
        // tests.
        Platform.ignoreActors.value = true
        try {
            val host = VillageHost()
            host.start()
            host.advance(1000)
            assertEquals(listOf(false, false), listOf(host.arena.dog, host.arena.cow).map { busy(it) })
            host.stop()
        } finally {
            Platform.ignoreActors.value = false
        }
    }

    @Test
    fun aSubscribedActionControllerRebuildsItsActionsOnASeasonChange() {
        val host = VillageHost()
        host.start()
        val controller = SeasonalActionController(host.landscape)
        // The controller starts on summer, so the change to winter must rebuild it to include the
        // snowman.
        controller.currentSeasonId = "summer"
        controller.subscribeContext()
        host.command("season winter")
        assertTrue(controller.getActions().any { it.getId() == "snowman" })
        host.stop()
    }
}
