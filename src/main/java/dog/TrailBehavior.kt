/*
 * Queues an optional wait, the run clip and a walk to an off-screen x. The first reset ends the
 * activity instead of starting another round.
 */
package dog

import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import village.Activity

/**
 * Winter shot: after [delayMs] the dog runs along the snow, off screen in its facing direction.
 */
class TrailBehavior(private val delayMs: Long) : Activity("trail") {
    override fun doStart() {
        super.doStart()
        val actor = getSpineActor()
        if (delayMs > 0) enqueueWait(delayMs)
        enqueue(SetAnimation("run"))
        // The off-screen x is worked out at start, from the facing at that moment, not after the
        // wait.
        enqueue(SpawnAction(Point(actor.getOffViewportWorldX(actor.direction), actor.worldZ)))
    }

    override fun onReset() {
        finish()
    }
}
