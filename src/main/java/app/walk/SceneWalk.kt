/*
 * Starts an interrupting walk for the script's actor and keeps track of it. Each start cancels the
 * walk before it and works out a destination. It then puts a walk clip and a TimedWalk at the head
 * of the script's queue. The kept walk command answers isRunning, and currentTarget records whom a
 * TARGET walk heads for.
 */
package app.walk

import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import rs.lib.mp.gl.actor.Actor
import village.LandscapeScript

/**
 * Sends a script's actor on a walk that cuts in ahead of its queue: to a random nav node
 * ([Mode.RANDOM]) or up to another actor ([Mode.TARGET], stopping [TARGET_GAP] short of it).
 */
class SceneWalk(private val script: LandscapeScript) {
    enum class Mode { RANDOM, TARGET }

    /** The actor the current walk heads for (null for a random walk or none). */
    var currentTarget: Actor? = null
        private set
    /**
     * The last walk started, kept so the next start can cancel it and isRunning can ask whether it
     * has finished.
     */
    private var walk: SpawnAction? = null

    /**
     * False when no walk was ever started, since null compared to false is false.
     */
    fun isRunning(): Boolean = walk?.isFinished() == false

    fun startWalk(mode: Mode, target: Actor? = null) = startWalkWithTimeout(mode, target, 0L)

    /** As [startWalk]; with [timeoutMs] above 0 the walk gives up after that long. */
    fun startWalkWithTimeout(mode: Mode, target: Actor?, timeoutMs: Long) {
        walk?.cancel()
        val destination = when (mode) {
            Mode.TARGET -> {
                val other = checkNotNull(target) { "TARGET walk needs a target" }
                val actor = script.getActor()
                // The stop point is on the actor's side of the other: an actor at x 0 and another
                // at x 500 give side -1 and a stop at x 400.
                val side = if (actor.worldX < other.worldX) -1f else 1f
                Point(other.worldX + side * TARGET_GAP, other.worldZ)
            }
            Mode.RANDOM -> {
                val nodes = script.nav.getNodes().toList()
                // An empty node list makes nextInt(0) throw IllegalArgumentException.
                val node = nodes[kotlin.random.Random.nextInt(nodes.size)]
                Point(node.position.x, node.position.y)
            }
        }
        currentTarget = if (mode == Mode.TARGET) target else null
        val command = TimedWalk(destination, timeoutMs)
        walk = command
        script.enqueueFront(command)
        // Pushed second, so with both put at the head the walk clip is set before the walk runs.
        script.enqueueFront(SetAnimation("walk"))
    }

    private class TimedWalk(target: Point, private val timeoutMs: Long) : SpawnAction(target) {
        private var elapsedMs = 0f

        override fun update(dt: Float) {
            // dt is in seconds, so with a timeout of 3000 and dt 0.04 the walk finishes on about
            // the 75th update, wherever the actor has got to.
            elapsedMs += dt * 1000f
            if (timeoutMs > 0L && elapsedMs >= timeoutMs) finish() else super.update(dt)
        }
    }

    companion object {
        const val TARGET_GAP = 100f
    }
}
