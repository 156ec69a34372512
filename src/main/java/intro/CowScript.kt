package intro

import village.Activity
import village.animal.script.PoseType

/**
 * The cow's standing script: once it has taken the stand pose it is ready (milking waits for
 * that), and it keeps grazing.
 */
class CowScript : Activity("cow") {
    private var ready = false

    fun isReady(): Boolean = ready

    override fun doStart() {
        super.doStart()
        setPose(PoseType.STAND)
        addCallback { ready = true }
    }

    override fun onReset() {
        addPlayAnimation("idle/graze")
    }
}
