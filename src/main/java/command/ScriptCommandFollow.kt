/*
 * Each update moves the actor toward grandpa along x only, by at most walkSpeed times dt, and
 * finishes when grandpa has an activity.
 */
package command

import app.state.ScriptCommand
import spine.SpineActor

/**
 * The script's actor trails grandpa: it walks after him while he is more than 120 away and
 * stands otherwise. Ends once grandpa has joined an activity.
 */
class ScriptCommandFollow : ScriptCommand() {
    private val leader: SpineActor
        get() = getScript().getVillageArena().grandpa

    override fun getLabel(): String = "follow"

    override fun update(dt: Float) {
        if (leader.activity != null) {
            finish()
            return
        }
        val actor = getScript().getSpineActor()
        val dx = leader.worldX - actor.worldX
        if (kotlin.math.abs(dx) <= 120f) return
        actor.direction = if (dx > 0) 2 else 1
        val step = actor.walkSpeed * dt
        // The step is clamped to the gap: with dx 130 and a step of 200, the actor lands right on
        // grandpa's x.
        actor.worldX += if (dx > 0) minOf(step, dx) else -minOf(step, -dx)
    }
}
