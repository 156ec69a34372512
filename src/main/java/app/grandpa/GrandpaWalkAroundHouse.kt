/*
 * Walks grandpa around the house in a repeating loop. doStart sets move speed 10, teleports him to
 * node 34 and queues a one-step delay; init turns off movement inertia. Each time the queue
 * empties, he moves to node 45 and waits to arrive. He then plays turn animations into a two-cycle
 * walk and turns back, and repeats the same pattern after moving to node 11. Refilling on every
 * empty queue makes the circuit run with no end.
 */
package app.grandpa

import app.state.ArriveState
import app.state.MoveAction
import app.state.MoveCycleState
import app.walk.SceneHelper
import spine.SpineActor

class GrandpaWalkAroundHouse: GrandpaBase("grandpa_walk_around_house") {

    init {
        val movement = getMovement()
        movement.setInertia(SpineActor.Inertia.NO_INERTIA)
        setDebugMode(true)
    }

    override fun onQueueEmpty() {
        enqueue(MoveAction(45, MoveAction.Mode.MOVE))
        var arrive = ArriveState()
        arrive.setWaitForEnd(true)
        enqueue(arrive)

        enqueue(SceneHelper.WalkAnimationState("walk/0_to_from_45", "all"))
        enqueue(SceneHelper.WalkAnimationState("walk/from_45_to_from_90", "all", true))
        enqueue(MoveCycleState(2))
        enqueue(SceneHelper.WalkAnimationState("walk/from_90_to_from_45", "all"))
        enqueue(SceneHelper.WalkAnimationState("walk/from_45_to_0", "all"))

        // The second half uses the 0_to_45 turn family, where the first used the from_ variants.
        enqueue(MoveAction(11, MoveAction.Mode.MOVE))
        arrive = ArriveState()
        arrive.setWaitForEnd(true)
        enqueue(arrive)

        enqueue(SceneHelper.WalkAnimationState("walk/0_to_45", "all"))
        enqueue(SceneHelper.WalkAnimationState("walk/45_to_90", "all", true))
        enqueue(MoveCycleState(2))
        enqueue(SceneHelper.WalkAnimationState("walk/90_to_45", "all"))
        enqueue(SceneHelper.WalkAnimationState("walk/45_to_0", "all"))
    }

    override fun doInit() {
        super.doInit()
        initActor()
    }

    override fun doStart() {
        super.doStart()
        getSpineActor().setMoveSpeed(10f)
        teleportToNode(34)
        enqueue(SceneHelper.DelayState(1))
    }

    companion object {

    }
}
