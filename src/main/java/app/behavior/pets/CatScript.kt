/*
 * Base cat activity. An optional init callback runs when the activity starts, with this script as
 * its argument. The wander flag makes every onReset that finds the queue empty queue a pause and a
 * walk to a random spot in view. Finishing clears the cat's interaction only if wander was on.
 * setDelegate adds a walk to a target and queues this script's end after it.
 */
package app.behavior.pets

import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import village.Activity
import village.WalkTarget
import village.animal.script.GoTargetScript
import yo.nativeland.village.cat.Cat

/**
 * The cat's main script and the base of its behaviours. [init] runs when the script starts (it
 * places the cat). [startWalkIn] walks the cat into view; [enableWander] keeps it strolling
 * between random spots in view whenever its queue runs dry.
 */
open class CatScript(private val init: ((CatScript) -> Unit)? = null) : Activity("cat") {
    private var wander = false

    /** Throws ClassCastException if the actor is not a cat. */
    fun getCat(): Cat = getActor() as Cat

    /** The cat actor, as KnitActivity names it. */
    val catTrack: Cat
        get() = getCat()

    override fun doStart() {
        super.doStart()
        // Runs after the base start, so whatever init queues goes onto a started script.
        init?.invoke(this)
    }

    /** Walks the cat from where it is to a spot inside the view on its level. */
    fun startWalkIn() {
        val cat = getCat()
        val range = cat.getViewportWorldXRange()
        // Keeps x in the middle half of the view: range 0 to 800 with nextFloat 0.5 gives x 400;
        // the bounds are 200 and just under 600.
        val x = range.start + (range.end - range.start) * (0.25f + randomStream.nextFloat() * 0.5f)
        enqueue(SetAnimation("walk"))
        enqueue(SpawnAction(Point(x, cat.worldZ)))
    }

    /** Keeps the cat strolling; at the tree it is then ready to play with grandma (VillageArena checks it). */
    fun enableWander() {
        wander = true
        // The play interaction is allowed only at the tree; elsewhere wander only strolls.
        if (getCat().spotType == spot.SpotType.BenchSpot.TREE) getCat().allowInteraction("cat_play_grandma")
    }

    override fun doFinish() {
        // The stroll at the tree is what lets grandma play with the cat.
        if (wander) getCat().clearInteraction()
        super.doFinish()
    }

    /** Sends the cat to [target] and lets the target's own script take over there; this script ends with it. */
    fun setDelegate(target: WalkTarget) {
        add(GoTargetScript(target))
        // FinishState is queued behind the walk, so this script ends only when the queue reaches
        // it.
        enqueue(app.state.FinishState())
    }

    override fun onReset() {
        super.onReset()
        // Refills only an empty queue, so a behaviour's own queued steps are left alone.
        if (wander && commandQueue.isEmpty()) {
            // The pause before each stroll is 3000 ms plus a random part below 3000.
            enqueueWait(WANDER_PAUSE_MS + randomStream.nextLong(WANDER_PAUSE_MS))
            startWalkIn()
        }
    }

    companion object {
        const val WANDER_PAUSE_MS = 3000L
    }
}
