/*
 * Sets up the cow actor and its scripts. createLifeScript hooks the cow to the arena's timeline
 * for two milking events, places it on the pasture if it has no spot yet, and returns a fresh
 * CowScript. onEvent and startRandomScript later replace the running script, and dispose unhooks
 * the cow.
 */
package cow

import events.EventBus
import intro.CowScript
import landscape.LandscapeView
import spot.SpotType
import village.animal.script.PoseType
import village.animal.script.ScriptedAnimal

/**
 * The cow: grazes on its pasture behind the house (nav node [PASTURE_NODE]) under a [CowScript], and
 * stands still for the milking (pose index 2 of [PoseType]): grandma's milking posts
 * "cow_init_milk" (the cow is shown and stands ready) and "cow_finish_milk" (back to grazing).
 */
open class Cow(view: LandscapeView?) : ScriptedAnimal(view), EventBus.EventListener {
    init {
        name = "cow"
        baseName = "cow"
        atlasName = "cow"
        skeletonFiles = arrayOf("cow.skel")
        standAnimation = "idle/graze"
    }

    /** Pose by its index in [PoseType]. */
    fun setPose(index: Int) {
        // Out-of-range indexes are clamped: -1 gives the first pose, and a too-large index gives
        // the last.
        setPose(PoseType.entries[index.coerceIn(0, PoseType.entries.size - 1)])
    }

    /** The cow's own life: grazing on the pasture. */
    override fun createLifeScript(): CowScript {
        val bus = villageArena.getTimeline()
        // Removing first keeps repeated calls from stacking registrations.
        bus.removeListener(this)
        bus.addListener("cow_init_milk", this)
        bus.addListener("cow_finish_milk", this)
        // Only a cow with no chosen spot is moved; one already placed keeps its position.
        if (spotType == SpotType.BenchSpot.ANY) {
            setSpotType(SpotType.BenchSpot.BACKYARD)
            val node = villageArena.getNavGraph().getNode(PASTURE_NODE).position
            worldX = node.x + PASTURE_OFFSET
            worldZ = node.y
        }
        return CowScript()
    }

    /** The arena's "cow" event: the cow walks to another place of its pasture and grazes there. */
    fun startRandomScript() {
        val x = villageArena.getNavGraph().getNode(PASTURE_NODE).position.x + PASTURE_OFFSET
        isVisible = true
        // The target x lies within PASTURE_HALF_WIDTH of the grazing point: node x 1000 gives
        // 1150, so somewhere from 950 up to 1350.
        runAsLife(CowScript(x + (Math.random().toFloat() * 2f - 1f) * PASTURE_HALF_WIDTH))
    }

    override fun onEvent(event: Any) {
        val name = (event as EventBus.Event).name
        if (isDisposed) return
        isVisible = true
        // On cow_init_milk a running CowScript is left alone; otherwise, and on every
        // cow_finish_milk, a fresh CowScript starts.
        if (name == "cow_init_milk" && script is CowScript) return
        runScript(CowScript())
    }

    override fun dispose() {
        // Only a loaded cow is unhooked from the timeline.
        if (isLoaded) villageArena.getTimeline().removeListener(this)
        super.dispose()
    }

    companion object {
        const val PASTURE_NODE = 42
        const val PASTURE_OFFSET = 150f
        const val PASTURE_HALF_WIDTH = 200f
    }
}
