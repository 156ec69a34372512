package app.grandpa

import animation.AnimationOptions
import events.EventBus
import geom.Point
import choice.TrackSequence
import app.state.FinishState
import app.state.MoveAction
import app.state.ScriptCommand
import app.state.SetAnimation
import app.state.SpawnAction
import app.state.WaitDoorState

/**
 * Scene: Grandpa sits on a bench feeding chickens.
 *   1. Walk to the bench, sit down and play the feeding animation.
 *   2. Idle loop: picks idle_1, idle_2 or idle_feed_chicken from the idle sequence.
 *   3. Transition: get up, spawn, door, end, finish.
 *
 * Supports interrupt: a rain event queues "run" and ends the idle loop.
 */
class BenchChickenFeedScene : GrandpaBase("grandpa_bench_chicken_feed"), EventBus.EventListener {

    companion object {
        // Animation names matching Spine animation names
        private const val ANIM_SIT = "bench/bench_sit"
        private const val ANIM_IDLE_1 = "bench/bench_idle_1"
        private const val ANIM_IDLE_2 = "bench/bench_idle_2"
        private const val ANIM_IDLE_FEED = "bench/bench_idle_feed_chicken"
        private const val ANIM_RUN = "run"
    }

    /**
     * SitState plays animNames[0], so ANIM_SIT must stay first.
     */
    private val animNames = arrayOf(ANIM_SIT, ANIM_IDLE_1, ANIM_IDLE_2, ANIM_IDLE_FEED)

    /**
     * Idle animations for the loop, each paired with its weight.
     */
    private val idleSequence = TrackSequence(
        arrayOf(
            1.0f to ANIM_IDLE_1,
            1.0f to ANIM_IDLE_2,
            2.0f to ANIM_IDLE_FEED,
        )
    )

    /**
     * Never cleared; once set, buildQueue stops queuing idles and queues the get-up sequence.
     */
    private var rainStarted = false
    /**
     * Lets the feed trigger fire once per idle_feed_chicken run; ActionState.onExit sets it back.
     */
    private var canFeed = true

    fun onRain(event: EventBus.Event) {
        if (event.type == "rain") {
            rainStarted = true
            // Idles already queued stay in place; rainStarted takes effect the next time
            // buildQueue runs.
            addAction(SetAnimation(ANIM_RUN))
        }
    }

    override fun getWalkRotation(walkAnim: String, pathEnd: Boolean): String? {
        if (walkAnim == ANIM_SIT) {
            // While sitting, rotation/0 is returned only at the path end, nothing before it.
            return if (pathEnd) "rotation/0" else null
        }
        return super.getWalkRotation(walkAnim, pathEnd)
    }

    override fun onInit() {
        motion().isEnabled = false
        actors().add(context().rootActor())
        placeActors()
        // Stretch first only when grandpa is ready and holds nothing.
        if (grandpaState.isReady() && !skeletons().isHoldingObject()) {
            addAction(StretchState())
        }

        val point =
            Point(
                context().camera().toScreen(mainActor()),
                65.0f,
            )
        val moveState = MoveAction(34, MoveAction.Mode.MOVE_OFFSET)
        moveState.setPoint(point)
        addAction(moveState)
        addAction(SitState())
        // The opening idle is always the feed animation; buildQueue picks the rest.
        addAction(ActionState(ANIM_IDLE_FEED))

        super.onInit()
        eventBus().subscribe("rain", this)
    }

    override fun buildQueue() {
        // Each call queues one idle, so the loop lasts until rain or elapsed() exceeds 120.
        if (!rainStarted && elapsed() <= 120.0f) {
            // Weights 1, 1, 2 give idle_feed_chicken twice the weight of each other idle.
            addAction(ActionState(idleSequence.next()))
            return
        }
        addAction(GetUpState())
        addAction(SpawnAction(2))
        addAction(WaitDoorState())
        addAction(defaultEndAction())
        addAction(FinishState())
    }

    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == next && cur == ANIM_SIT) {
            return 0.1f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * A value that is not an EventBus.Event throws ClassCastException.
     */
    override fun onEvent(value: Any) {
        onRain(value as EventBus.Event)
    }

    override fun onDispose() {
        super.onDispose()
        eventBus().unsubscribe(this)
    }

    /**
     * Generic action state for idle animations.
     * Once idle_feed_chicken is past its middle, triggers 34 on the context once per run.
     */
    inner class ActionState(private val animName: String) : ScriptCommand() {
        private val label: String = "action($animName)"

        override fun getLabel(): String = label

        override fun update(deltaTime: Float) {
            val entry = sceneSpine().tracks()[0]
            if (animName == ANIM_IDLE_FEED && canFeed) {
                // Fires once the track is past halfway, e.g. 1.2 of 2.0 gives 0.6; a null entry
                // skips it.
                if (entry != null && entry.getTrackTime() / entry.getTrackDuration() > 0.5f) {
                    context().audio().trigger(34)
                    canFeed = false
                }
            }
            runStep(0, deltaTime)
            advanceScene(deltaTime)
        }

        override fun onExit() {
            canFeed = true
            animator().play(0, animName, false)
        }
    }

    /** Stand up from the bench. */
    inner class GetUpState : ScriptCommand() {
        private val label: String = "getup"

        override fun getLabel(): String = label

        override fun update(deltaTime: Float) {
            runStep(0, deltaTime)
            advanceScene(deltaTime)
        }

        override fun onExit() {
            val options = AnimationOptions(ANIM_SIT, false, false, true)
            animator().setTrack(0, options)
        }
    }

    /** Sit down on the bench. */
    inner class SitState : ScriptCommand() {
        private val label: String = "sit"

        override fun getLabel(): String = label

        override fun update(deltaTime: Float) {
            runStep(0, deltaTime)
            advanceScene(deltaTime)
        }

        override fun onExit() {
            animator().play(0, animNames[0], false)
        }
    }
}
