/*
 * Queues the walk clip and a walk of 600 along x from where the dog stands at start, then idles
 * each round.
 */
package dog

import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import util.MathUtil
import village.Activity

/**
 * Summer shot: the dog walks 600 ahead in the direction it faces, then idles.
 */
class WalkerBehavior : Activity("walker") {
    override fun doStart() {
        super.doStart()
        val actor = getSpineActor()
        enqueue(SetAnimation("walk"))
        // With the sign at 1 and worldX 100, the target is x 700 at the same depth.
        enqueue(SpawnAction(Point(actor.worldX + MathUtil.sign(actor.direction) * 600f, actor.worldZ)))
    }

    override fun onReset() {
        addPlayAnimation("idle/default")
    }
}
