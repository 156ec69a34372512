/*
 * Sets the cat's sitting pose once at start. Each round then plays the sit clip and waits 1000 ms
 * plus a random extra before the next.
 */
package cat

import village.Activity
import village.animal.script.PoseType

/**
 * Autumn shot: the cat sits and idles, with a 1-3 s pause between rounds.
 */
class CatIdleBehavior : Activity("cat_idle") {
    override fun doStart() {
        super.doStart()
        setPose(PoseType.SIT)
    }

    override fun onReset() {
        addPlayAnimation("sit/default")
        enqueueWait(1000L + randomStream.nextLong(2000L))
    }
}
