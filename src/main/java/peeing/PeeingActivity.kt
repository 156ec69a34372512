/*
 * Sets weight 0.7 in init. On start it takes the stand pose and queues one peeing clip, and it
 * finishes on the first onReset.
 */
package peeing

import village.Activity
import village.animal.script.PoseType

/**
 * The dog stops, stands and pees once.
 */
class PeeingActivity : Activity("peeing") {
    init {
        setWeight(0.7f)
    }

    override fun doStart() {
        super.doStart()
        setPose(PoseType.STAND)
        addPlayAnimation("idle/peeing")
    }

    override fun onReset() {
        finish()
    }
}
