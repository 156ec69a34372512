/*
 * Runs grandpa's coffee-on-the-bench scene as a queue of script commands, with a separate cup
 * actor playing alongside. onInit moves grandpa to the bench and queues sitting and a first sniff
 * idle. After that, buildQueue adds one random idle per call until rain arrives or 180 seconds
 * pass, then queues the get-up and exit chain. The cup attachment on grandpa, tracked by
 * cupVisible, is shown from onInit until the first idle exits and again when getting up. The rain
 * listener is subscribed in onInit and released in onDispose, and it strips queued idles so the
 * exit chain comes next.
 */
package app.grandpa

import animation.AnimationOptions
import spine.SpineActor
import events.EventBus
import util.MathUtil
import geom.Point
import app.state.FinishState
import app.state.MoveAction
import app.state.ScriptCommand
import app.state.SetAnimation
import app.state.SpawnAction
import app.state.WaitDoorState
import rs.lib.mp.spine.SpineObject
import util.nextIntBetween

/**
 * Scene: Grandpa sits on a bench with a cup of coffee.
 *   1. Idle loop: random pick of idle, idle2 or idle_sniff
 *   2. Transition: get up, spawn, door, end, finish
 *
 * A separate cup-of-coffee actor is spawned for the scene, and a cup attachment
 * is shown on grandpa while sitting down and getting up.
 */
class CoffeeScene : GrandpaBase("grandpa_coffee"), EventBus.EventListener {

    companion object {
        private const val ANIM_SIT = "bench/bench_sit"
        private const val ANIM_IDLE = "coffee/idle"
        private const val ANIM_IDLE_2 = "coffee/idle2"
        private const val ANIM_IDLE_SNIFF = "coffee/idle_sniff"
        private const val ANIM_RUN = "run"
    }

    /**
     * Index 0 is the sit pose; buildQueue's idle pick starts its bounds at 1, past that entry.
     */
    private val anims = arrayOf(ANIM_SIT, ANIM_IDLE, ANIM_IDLE_2, ANIM_IDLE_SNIFF)

    private var rainStarted = false
    private var cupActor: SpineActor? = null
    private var cupVisible = false

    private fun getSpine(): SpineObject? = cupActor?.spine()

    /**
     * Track 0 loops idle while idle_walk loops on track 1 at alpha 0, so it starts hidden and
     * onUpdate fades it in. The actor argument is not read; the spine comes from cupActor.
     */
    private fun initCupSpine(actor: SpineActor) {
        val spine = getSpine()
        spine?.defaultMix = 0.5f
        spine?.setAnimation(0, "idle", true)
        val track = spine?.setAnimation(1, "idle_walk", true)
        track?.alpha = 0f
    }

    override fun buildQueue() {
        // Queues a single idle per call while there is no rain and at most 180 s have passed; at
        // 181 s, or after rain, the exit chain is queued instead.
        if (!rainStarted && elapsed() <= 180.0f) {
            addAction(ActionState(anims[rng().nextIntBetween(1, anims.size - 1)]))
            return
        }
        addAction(GetUpState())
        addAction(SpawnAction(2))
        addAction(WaitDoorState())
        addAction(defaultEndAction())
        addAction(FinishState())
    }

    /**
     * On rain: remove all ActionState commands, add SetAnimation("run").
     */
    fun onRain(event: EventBus.Event) {
        if (event.type == "rain") {
            rainStarted = true
            // Pending idles are dropped at once; with rainStarted set, the next buildQueue call
            // queues the exit chain.
            commands().removeIf { cmd -> isActionState(cmd) }
            addAction(SetAnimation(ANIM_RUN))
        }
    }

    private fun isActionState(cmd: ScriptCommand): Boolean {
        return cmd is ActionState
    }

    override fun onCreate() {
        super.onCreate()
        // The cup is its own spine actor, with initCupSpine as its setup callback; onDispose
        // disposes it.
        cupActor = spawnSpine("cup_of_coffee", "idle", 1.0f, this::initCupSpine)
    }

    override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)
        // Nothing happens until the cup has a spine with a current track 1. Alpha ramps with the
        // motion timer over 1.5 s: 0.75 s gives 0.5, and 1.5 s or later stays at 1.
        val track = getSpine()?.getState()?.getCurrent(1) ?: return
        track.alpha = MathUtil.clamp(motion().timer().getSeconds() / 1.5f, 0.0f, 1.0f)
    }

    override fun getWalkRotation(walkAnim: String, pathEnd: Boolean): String? {
        if (walkAnim == ANIM_SIT) {
            return if (pathEnd) "rotation/0" else null
        }
        return super.getWalkRotation(walkAnim, pathEnd)
    }

    override fun onInit() {
        motion().isEnabled = false
        actors().add(context().rootActor())
        // Grandpa's scene animations play at 65% speed.
        sceneSpine().setTimeScale(0.65f)
        setStartType(1)

        val point =
            Point(
                context().camera().toScreen(mainActor()),
                65.0f,
            )
        // With flag 1 set, grandpa moves straight to node 34 at the bench point. Otherwise actors
        // are placed, an optional stretch is queued, and a MoveAction offsets him there.
        if (hasFlag(1)) {
            moveTo(34, point)
        } else {
            placeActors()
            if (grandpaState.isReady() && !skeletons().isHoldingObject()) {
                addAction(StretchState())
            }
            val moveState = MoveAction(34, MoveAction.Mode.MOVE_OFFSET)
            moveState.setPoint(point)
            addAction(moveState)
        }
        addAction(SitState())
        addAction(ActionState(ANIM_IDLE_SNIFF))
        // The cup shows while sitting; the first ActionState to exit hides it.
        setCupVisible(true)

        eventBus().subscribe("rain", this)
        // Announces the scene on the bus; onDispose removes the grandpa_coffee listener.
        eventBus().post(EventBus.Event("grandpa_coffee", this, scene = true))
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // This check runs first, so sit-to-sit keeps its 0.1 s blend rather than the 0 s cut
        // below.
        if (cur == next && cur == ANIM_SIT) {
            return 0.1f
        }
        // Any switch into the sit pose or the sniff idle cuts with no blend; for example, idle2 to
        // idle_sniff gives 0.
        if (listOf(ANIM_SIT, ANIM_IDLE_SNIFF).contains(next)) {
            return 0.0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun onEvent(value: Any) {
        onRain(value as EventBus.Event)
    }

    override fun onDispose() {
        // Teardown order: the cup actor, its attachment, both bus registrations, then the base
        // class last.
        val cup = cupActor
        if (cup != null) {
            cup.dispose()
        }
        skeletons().removeAttachment("cup_of_coffee")
        eventBus().unsubscribe(this)
        eventBus().removeListener("grandpa_coffee")
        super.onDispose()
    }

    /**
     * Adds or removes the cup-of-coffee attachment on grandpa.
     */
    private fun setCupVisible(visible: Boolean) {
        // The guard stops repeated calls from adding the attachment twice or removing one that is
        // absent.
        if (visible == cupVisible) {
            return
        }
        cupVisible = visible
        if (visible) {
            skeletons().addAttachment(
                1,
                0,
                "cup_of_coffee",
                null,
                1.0f,
                1.0f,
                Point(10.0f, 0.0f),
                Point(0.0f),
                0.0f,
                0.0f,
            )
        } else {
            skeletons().removeAttachment("cup_of_coffee")
        }
    }

    /**
     * Generic idle action for coffee animations.
     */
    inner class ActionState(private val animName: String) : ScriptCommand() {
        private val label: String = "action($animName)"

        override fun getLabel(): String = label

        override fun update(deltaTime: Float) {
            runStep(0, deltaTime)
            advanceScene(deltaTime)
        }

        override fun onExit() {
            // Hides the cup as this idle's clip starts on track 0 without looping.
            setCupVisible(false)
            animator().play(0, animName, false)
        }
    }

    /** Stand up from sitting. */
    inner class GetUpState : ScriptCommand() {
        private val label: String = "getup"

        override fun getLabel(): String = label

        override fun update(deltaTime: Float) {
            runStep(0, deltaTime)
            advanceScene(deltaTime)
        }

        override fun onExit() {
            // Shows the cup again for getting up, then sets track 0 to the sit animation with
            // these options.
            setCupVisible(true)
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
            animator().play(0, ANIM_SIT, false)
        }
    }
}
