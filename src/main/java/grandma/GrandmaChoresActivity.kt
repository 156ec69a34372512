/*
 * Runs grandma's chores as a three-step state machine. doStart picks the round count and queues
 * the walk to the backyard, and a callback at the end of that walk switches to ActiveState. Each
 * onReset in ActiveState plays one chores clip per remaining round. Once the rounds run out,
 * onReset switches to HomeState and queues the way home, and after that it does nothing.
 */
package grandma

import app.state.GoneState
import app.state.SetAnimation
import app.state.SpawnAction
import app.state.WaitDoorState
import kotlin.reflect.KClass

/**
 * Grandma's chores: she leaves the house on startDirection, walks to the backyard (node 30), works there for 3 to 5 rounds and
 * walks home through the door. The state machine tells which part runs (ActiveState = working).
 */
class GrandmaChoresActivity : GrandmaActivity("grandma_chores") {
    class WalkState
    class ActiveState
    class HomeState

    /**
     * currentStateClass follows whatever object currentState holds; each switch installs a new
     * state object.
     */
    class StateMachine {
        var currentState: Any = WalkState()
        val currentStateClass: KClass<*>
            get() = currentState::class
    }

    val stateMachine = StateMachine()
    private var rounds = 0

    override fun doStart() {
        super.doStart()
        // nextInt(3) gives 0 to 2, so the count is 3, 4 or 5.
        rounds = 3 + randomStream.nextInt(3)
        stateMachine.currentState = WalkState()
        exitHome(startDirection)
        enqueue(SetAnimation("walk"))
        enqueue(SpawnAction(30))
        addCallback { stateMachine.currentState = ActiveState() }
    }

    override fun onReset() {
        // Example: with 3 rounds, the first three onReset calls in ActiveState each play a clip,
        // and the fourth sends her home.
        if (stateMachine.currentState is ActiveState && rounds > 0) {
            rounds--
            addPlayAnimation("chores/default")
            return
        }
        // Guard so the way home is queued only once.
        if (stateMachine.currentState is HomeState) return
        stateMachine.currentState = HomeState()
        enqueue(SetAnimation("walk"))
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createHomeEnterState())
        enqueue(GoneState())
    }
}
