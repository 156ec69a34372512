/*
 * Queues one exploring step: the cat stands, walks a random distance along its facing and sits
 * with the sit clip; a reset finishes the activity.
 */
package app.behavior.explore

import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import util.MathUtil
import village.Activity
import village.animal.script.PoseType

/**
 * Exploring, the common step: the cat stands, walks 100 to 250 ahead and sits down to look.
 */
class FirstStepBehavior : Activity("explore_first") {
    override fun doStart() {
        super.doStart()
        val actor = getSpineActor()
        // With nextFloat 0.4, d = 160; if sign gives +1 and the cat is at x 300, it walks to x 460
        // and keeps its z.
        val d = 100f + randomStream.nextFloat() * 150f
        setPose(PoseType.STAND)
        enqueue(SetAnimation("walk"))
        enqueue(SpawnAction(Point(actor.worldX + MathUtil.sign(actor.direction) * d, actor.worldZ)))
        setPose(PoseType.SIT)
        addPlayAnimation("sit/default")
    }

    override fun onReset() {
        finish()
    }
}
