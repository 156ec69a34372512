/*
 * Queues the whole run in doStart: either placement near node 24 or the walk out, then the run
 * clip, the run to 100 past node 22, and FinishState, which ends the scene.
 */
package grandpa

import app.grandpa.GrandpaBase
import app.state.FinishState
import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point

/**
 * The winter shot's run: grandpa runs along the road from its left end (node 24) past its right
 * end (node 22) and out of view, then the scene ends. Flag 1 starts him off-screen at the left end
 * facing right; otherwise he comes out of the house and runs from there.
 */
class GrandpaRunThrough : GrandpaBase("grandpa_run_through") {

    /** The name the shot controller gives this run ("run_through", "jump", "autumn"), shown by toString. */
    private var name = ""

    fun setName(value: String) {
        name = value
    }

    override fun toString(): String = "GrandpaRunThrough($name)"

    override fun doStart() {
        super.doStart()
        if (hasFlag(1)) {
            // The -100 x offset puts him left of node 24, and direction 2 faces him right, toward
            // node 22.
            setPositionToNodeWithOffset(24, Point(-100f, 0f))
            setDirection(2)
        } else {
            exitHome(1)
        }
        enqueue(SetAnimation("run"))
        enqueue(SpawnAction(22, Point(100f, 0f), true))
        enqueue(FinishState())
    }
}
