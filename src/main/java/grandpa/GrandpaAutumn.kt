/*
 * Queues the whole shot in doStart: placement or the walk out, with a morning stretch first, then
 * the facing, a rake start clip, the raking loops and a finish clip. onReset then queues the way
 * home and FinishState.
 */
package grandpa

import app.grandpa.GrandpaBase
import app.state.AnimationCommand
import app.state.FinishState
import app.state.SpawnAction
import app.state.WaitDoorState
import geom.Point

/**
 * The autumn shot: grandpa rakes the fallen leaves under the apple tree (node 8), facing [side]
 * (1 left, 2 right). Flag 1 places him there directly; otherwise he comes out of the house and walks
 * over. After 3 to 5 raking loops he walks home through the door.
 */
class GrandpaAutumn(private val side: Int) : GrandpaBase("grandpa_autumn") {

    /** The name the shot controller gives this run ("run_through", "jump", "autumn"), shown by toString. */
    private var name = ""

    /**
     * Only changes what toString shows.
     */
    fun setName(value: String) {
        name = value
    }

    override fun toString(): String = "GrandpaAutumn($name)"

    override fun doStart() {
        super.doStart()
        // Offset from node 8, used both for direct placement and as the target of the walk.
        val spot = Point(-60f, 20f)
        if (hasFlag(1)) {
            setPositionToNodeWithOffset(8, spot)
        } else {
            exitHome(1)
            // The stretch is queued only when GrandpaState.isMorning holds, that is from 5 to 10
            // o'clock.
            if (getGrandpaState().isMorning()) enqueue(StretchState())
            enqueue(SpawnAction(8, spot))
        }
        setDirection(side)
        enqueue(AnimationCommand("autumn/rake_start"))
        // nextInt(3) is 0 to 2, so 3, 4 or 5 rake loops are queued.
        repeat(3 + randomStream.nextInt(3)) { enqueue(AnimationCommand("autumn/rake")) }
        enqueue(AnimationCommand("autumn/rake_finish"))
    }

    override fun onReset() {
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createHomeEnterState())
        enqueue(FinishState())
    }
}
