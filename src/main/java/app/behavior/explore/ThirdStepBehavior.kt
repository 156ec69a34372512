/*
 * Queues a rarer exploring step: the cat sits where it is, plays the sit clip, then waits; a reset
 * finishes it.
 */
package app.behavior.explore

import village.Activity
import village.animal.script.PoseType

/**
 * Exploring, a rarer step: the cat sits and waits 2 to 5 s where it is.
 */
class ThirdStepBehavior : Activity("explore_third") {
    override fun doStart() {
        super.doStart()
        setPose(PoseType.SIT)
        addPlayAnimation("sit/default")
        // The wait is 2000 ms plus a random part below 3000.
        enqueueWait(2000L + randomStream.nextLong(3000L))
    }

    override fun onReset() {
        finish()
    }
}
