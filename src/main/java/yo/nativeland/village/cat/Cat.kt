/*
 * Sets up the cat actor: its skeleton names, its item slots and its own life script. It looks into
 * its script chain for a pending explore wait and can leave a scene on request. On first start, a
 * cat with no spot is put on the road. It then gets a CatLifeScript. pendingScript walks nested
 * wrapped scripts down to an ExploreBehavior, so a scene can check that wait and finish it.
 * retreat cancels the script, clears the activity and interaction, and moves the cat off screen
 * unseen.
 */
package yo.nativeland.village.cat

import landscape.LandscapeView
import rs.core.event.Signal
import spine.SpineActor
import spot.SpotType
import village.LandscapeScript
import village.animal.script.ScriptedAnimal

/**
 * The cat actor: an animal with item slots (what it carries in its mouth), a spot it sits on and a
 * retreat for the loser of a cat fight.
 */
open class Cat(view: LandscapeView?) : ScriptedAnimal(view) {
    /**
     * The skeleton and atlas names are set in the constructor, before anything loads the skeleton.
     */
    init {
        name = "cat"
        baseName = "cat"
        atlasName = "cat"
        skeletonFiles = arrayOf("cat.skel")
        standAnimation = "idle/default"
    }

    /** Attachment names per item slot; slot 0 is the mouth. */
    val animationSlots: MutableList<String> = MutableList(SLOT_COUNT) { "" }
    fun getItemSlots(): MutableList<String> = animationSlots

    /** The cat's own life: a [app.behavior.pets.CatLifeScript], from the road beside the dog. */
    override fun createLifeScript(): LandscapeScript {
        // Only a cat with no place yet is put on the road, at the road level's default depth and x
        // 200; a placed cat keeps its spot.
        if (spotType == SpotType.BenchSpot.ANY) {
            setSpotType(SpotType.BenchSpot.ROAD)
            worldZ = level.getDefaultZ()
            worldX = START_X
        }
        // A new life script on every call, so a restarted life starts fresh.
        return app.behavior.pets.CatLifeScript()
    }

    /** The spot type the cat takes part in a placement with. */
    fun pose(): SpotType.BenchSpot = spotType

    /** The current script seen from a scene that waits for it to be ready before finishing it. */
    class PendingScript(private val script: LandscapeScript) {
        /**
         * Ready only between its start and its finish.
         */
        val isReady: Boolean get() = script.isStarted && !script.isFinished()
        fun finish() = script.finish()
    }

    /** The wait a scene part pushed (an explore) while its partner is on the way, innermost in the cat's script. */
    fun pendingScript(): PendingScript? = script?.let { pending(it) }?.let { PendingScript(it) }

    private fun pending(s: LandscapeScript): LandscapeScript? {
        if (s is app.behavior.explore.ExploreBehavior) return s
        // Descends only through a current command that wraps a LandscapeScript; any other command
        // ends the search.
        val sub = (s.commandQueue.getCurrent() as? command.ScriptCommandWrapper)?.script as? LandscapeScript
        // A finished inner script ends the search with null, even if deeper wrappers exist.
        return if (sub == null || sub.isFinished()) null else pending(sub)
    }

    /** Fires whenever the cat becomes free, and when its part has reached a scene's place (CatPlayGrandmaScript). */
    fun getReadySignal(): Signal<SpineActor> = onFree

    /** Leaves the scene: drops its script and activity and goes off screen on its side. */
    fun retreat() {
        // The script is cancelled before the activity and interaction are cleared, then the cat is
        // moved off screen and hidden.
        cancel()
        finishActivity()
        interaction = null
        // Taken on the side the cat faces.
        worldX = getOffViewportWorldX(direction)
        isVisible = false
    }

    companion object {
        const val SLOT_COUNT = 4
        const val START_X = 200f
        val lieAnimations: List<String> = listOf("lie/idle", "lie/lick", "lie/sleep", "lie/tail")
    }
}
