/*
 * Queues a rarer exploring step for the cat: it stands, turns to face the opposite direction and
 * plays the sniff clip; once reset, the activity finishes at once.
 */
package app.behavior.explore

import app.state.TurnCommand
import util.MathUtil
import village.Activity
import village.animal.script.PoseType

/**
 * Exploring, a rarer step: the cat turns round and sniffs the ground behind it.
 */
class SecondStepBehavior : Activity("explore_second") {
    override fun doStart() {
        super.doStart()
        setPose(PoseType.STAND)
        enqueue(TurnCommand(MathUtil.opposite(getSpineActor().direction)))
        addPlayAnimation("walk/tracks/sniff")
    }

    override fun onReset() {
        finish()
    }
}
