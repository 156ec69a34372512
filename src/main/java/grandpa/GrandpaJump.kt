/*
 * Queues one or two joy jumps in doStart, after the walk out unless flag 1 is set, and raises
 * grandpa's joy right away. onReset queues the way home and FinishState.
 */
package grandpa

import app.grandpa.GrandpaBase
import app.state.AnimationCommand
import app.state.FinishState
import app.state.SpawnAction
import app.state.WaitDoorState

/**
 * Grandpa jumps for joy ("joy/joy_jump"), once or, half the time, twice, then walks home through
 * the door. Flag 1 starts the jump where he stands; otherwise he first comes out of the house.
 */
class GrandpaJump : GrandpaBase("grandpa_jump") {

    /** The name the shot controller gives this run ("run_through", "jump", "autumn"), shown by toString. */
    private var name = ""

    fun setName(value: String) {
        name = value
    }

    override fun toString(): String = "GrandpaJump($name)"

    override fun doStart() {
        super.doStart()
        if (!hasFlag(1)) exitHome(1)
        enqueue(AnimationCommand("joy/joy_jump"))
        if (randomStream.nextBoolean()) enqueue(AnimationCommand("joy/joy_jump"))
        // Added when the jumps are queued, not when they play; addJoy clamps joy to 1 and raises
        // energy by half the amount.
        getGrandpaState().addJoy(0.5f)
    }

    override fun onReset() {
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createHomeEnterState())
        enqueue(FinishState())
    }
}
