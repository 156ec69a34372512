/*
 * Plays grandpa's shaman drum scene. doInit builds a hidden drum actor and adds it to the world
 * container once it has loaded. doStart picks a spot part way between two nav nodes, puts or walks
 * grandpa there, queues the shaman animations with the drum held, and subscribes to "rain". When
 * the queue empties, or when rain comes during a shaman animation, the finish, walk home, door
 * wait and home entry are queued; rain also adds joy. doFinish unsubscribes and disposes the drum.
 */
package app.grandpa

import app.state.FinishState
import app.state.MoveAction
import app.state.PlayAnimationState
import app.state.SpawnAction
import app.state.WaitDoorState
import events.EventBus
import geom.Point
import spine.SpineActor

class GrandpaShamanScene: GrandpaBase("grandpa_shaman"), EventBus.EventListener {
    private val shamanAnimations = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )
    private var drum: SpineActor? = null
    override fun doFinish() {
        super.doFinish()
        getTaskQueue().removeListener(this)
        // The drum added to the world container in doInit goes with the scene.
        drum?.dispose()
    }


    override fun onQueueEmpty() {
        enqueue(PlayAnimationState("schaman/finish"))
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createHomeEnterState())
        enqueue(FinishState())
    }

    fun handleRainEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            // Rain only interrupts while track 0 plays a shaman or joy animation; during the walk
            // out it is ignored.
            if (!shamanAnimations.contains(getSpineActor().getAnimationNames()[0])) {
                return
            }
            // Clearing drops any remaining dance or idle steps, so the rain ending, with its extra
            // joy jump, runs next.
            getCommandQueue().clear()
            enqueue(PlayAnimationState("schaman/finish"))
            enqueue(PlayAnimationState("joy/joy_jump"))
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createHomeEnterState())
            enqueue(FinishState())
            getGrandpaState().addJoy(0.5f)
        }
    }

    /**
     * During shaman animations, a turn uses "rotation/0" only when z is true and no turn animation
     * otherwise.
     */
    override fun getTurnAnimation(walkAnim: String, z: Boolean): String? {
        if (shamanAnimations.contains(walkAnim)) {
            if (z) {
                return "rotation/0"
            }
            return null
        }
        return super.getTurnAnimation(walkAnim, z)
    }

    override fun doInit() {
        super.doInit()
        val actor = SpineActor(getLandscapeView())
        actor.setVisible(false)
        actor.setName("buben")
        actor.setSkeletonDir("grandpa")
        actor.setAtlasDir("grandpa")
        actor.setSkeletonFiles(arrayOf("buben.skel"))
        actor.setAnimationName("animation")
        actor.setScale(1f)
        drum = actor

        // Attach the drum once it is loaded, unless the world is already disposed
        actor.load { _: SpineActor ->
            if (!getWorldContext().isDisposed) {
                val parent = getWorldContext().getContainer()
                parent.addChild(actor)
            }
        }
    }

    override fun doStart() {
        // Picks either the pair (2, 0) or (3, 1); the offset is measured from the key node toward
        // the value node, which is the target.
        val randomNode = mapOf(
            2 to 0,
            3 to 1
        ).entries.random()
        // progress lies between 0.4 and 0.6. For example, with a draw of 0.5 and nodes 10 units
        // apart in x, the x offset from the target node is 5, signed by the vector's direction.
        val progress = 0.4f + 0.2f * getRandomStream().nextFloat()
        // Offset between the two chosen nodes, scaled by a random progress
        val nodesDis =
            getNav().getNode(randomNode.value).getPosition()
                .sub(getNav().getNode(randomNode.key).getPosition()).scale(progress)
        // With flag 1 he is placed at the spot at once. Otherwise he leaves home, stretches on a
        // morning with free hands, and walks there, passing node 3 first when the target is node
        // 1.
        if (hasFlag(1)) {
            setPositionToNodeWithOffset(randomNode.value, nodesDis.x())
        } else {
            leaveHome()
            if (getGrandpaState().isMorning() && !getHumanActor().isHandsBusy()) {
                enqueue(StretchState())
            }
            if (randomNode.value == 1) {
                enqueue(MoveAction(3, MoveAction.Mode.MOVE))
            }
            val moveAction = MoveAction(randomNode.value, MoveAction.Mode.MOVE_OFFSET)
            moveAction.setOffset(nodesDis.x())
            enqueue(moveAction)
        }
        enqueue(PlayAnimationState("schaman/start"))
        enqueue(PlayAnimationState("schaman/idle"))
        enqueue(PlayAnimationState("schaman/dance"))
        if (getRandomStream().nextBoolean()) {
            enqueue(PlayAnimationState("schaman/idle"))
        }
        // The hands are marked busy only after the morning check above, so that check sees them as
        // they were before the drum was attached.
        getHumanActor().setHandsBusy(true)
        getHumanActor().attachItem(
            1, 0, "buben", null, 0.0f, 1.0f, Point(
                0.0f, -25.0f
            )
        )
        super.doStart()
        getTaskQueue().addListener("rain", this)
    }

    override fun onEvent(o: Any) {
        handleRainEvent(o as EventBus.Event)
    }

    companion object {

    }
}
