/*
 * Lets grandpa wander along one of two node routes, pausing for short idle animations, and sends
 * him home once elapsed time passes 90 or when rain comes. doStart picks a route, then either
 * teleports him to a random node of it or leaves home with a morning stretch if his hands are
 * free. Each empty queue adds a spawn along the route and a run of random mini-scene animations,
 * with an optional sweat before and after when it is hot. doUpdate recomputes walkSpeed from
 * tiredness before each update, and getAnimationSpeed plays every mini-scene at that speed.
 */
package app.grandpa

import app.state.FinishState
import app.state.PlayAnimationState
import app.state.SpawnAction
import app.state.WaitDoorState
import events.EventBus
import random.ShuffleRandom

class GrandpaWanderScene: GrandpaBase("grandpa_wander"), EventBus.EventListener {
    private lateinit var points: Array<Int>
    private val random = ShuffleRandom(2)
    private var walkSpeed = 1f
    private val miniSceneAnimations = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    override fun doStart() {
        this.getSpineActor().setAnimationSpeed(0.65f)
        if (getRandomStream().nextBoolean()) {
            points = arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            points = arrayOf(1, 23, 0, 5)
        }
        if (hasFlag(1)) {
            teleportToNode(points.random())
        } else {
            leaveHome()
            if (getGrandpaState().isMorning()) {
                if (!getHumanActor().isHandsBusy()) {
                    enqueue(StretchState())
                }
            }
        }
        super.doStart()
        getTaskQueue().addListener("rain", this)
    }

    override fun onQueueEmpty() {
        if (getElapsedTime() > 90f) {
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createHomeEnterState())
            enqueue(FinishState())
        } else {
            enqueue(SpawnAction(points))
            // Each sweat check passes only when its draw exceeds 0.7, and it is made only when the
            // state reports heat.
            if (getGrandpaState().isHot() && getRandomStream().nextFloat() > 0.7f) {
                enqueue(PlayAnimationState("mini_scene/sweat"))
            }
            val animationCount = getRandomStream().nextInt(2, 5)
            for (i in 0 until animationCount) {
                // ShuffleRandom is seeded with 2 at construction, so the sequence of mini-scenes
                // comes from that generator rather than getRandomStream.
                val anim = miniSceneAnimations[
                    random.nextIndex(7)]
                enqueue(PlayAnimationState(anim))
            }
            if (getGrandpaState().isHot() && getRandomStream().nextFloat() > 0.7f) {
                enqueue(PlayAnimationState("mini_scene/sweat"))
            }

        }
    }

    override fun getAnimationSpeed(i: Int, name: String): Float {
        return if (miniSceneAnimations.contains(name)) {
            walkSpeed
        } else super.getAnimationSpeed(i, name)
    }

    override fun getTurnAnimation(walkAnim: String, z: Boolean): String? {
        if (miniSceneAnimations.contains(walkAnim) && z) {
            return "rotation/0"
        }
        return super.getTurnAnimation(walkAnim, z)
    }

    fun handleRainEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            // Already heading home or finished
            if (listOf(
                    GrandpaHomeScene.HomeEnterState::class,
                    FinishState::class
                ).contains(getCommandQueue().getCurrentClass())
            ) {
                return
            }
            getCommandQueue().clear()
            enqueue(UmbrellaOpenState())
            enqueue(SpawnAction(2))
            enqueue(UmbrellaCloseState())
            enqueue(WaitDoorState())
            enqueue(createHomeEnterState())
            enqueue(FinishState())
        }
    }

    override fun onEvent(o: Any) {
        handleRainEvent(o as EventBus.Event)
    }

    override fun doUpdate(l: Long) {
        // Example: tiredness 0 gives 0.7 and tiredness 1 gives about 0.5, so the mini-scenes slow
        // down as he tires.
        walkSpeed = -0.19999999f * getGrandpaState().getTiredness() + 0.7f
        super.doUpdate(l)
    }


    override fun doInit() {
        super.doInit()
        initActor()
    }

    companion object {

    }
}
