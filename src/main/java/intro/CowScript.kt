/*
 * Sets the stand pose and queues an optional walk to walkToX at the cow's current depth. Then it
 * queues a callback that sets the ready flag. Every later onReset plays one grazing clip.
 */
package intro

import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import village.Activity
import village.animal.script.PoseType

/**
 * The cow's standing script: once it has taken the stand pose it is ready (milking waits for
 * that), and it keeps grazing. Given [walkToX], it first walks there along its depth.
 */
class CowScript(private val walkToX: Float? = null) : Activity("cow") {
    private var ready = false

    fun isReady(): Boolean = ready

    override fun doStart() {
        super.doStart()
        setPose(PoseType.STAND)
        if (walkToX != null) {
            enqueue(SetAnimation("walk"))
            enqueue(SpawnAction(Point(walkToX, getSpineActor().worldZ)))
        }
        // Queued after the walk, so isReady turns true only once the cow has arrived.
        addCallback { ready = true }
    }

    override fun onReset() {
        addPlayAnimation("idle/graze")
    }
}
