/*
 * Runs grandma's bench visit as queued states plus two event-bus channels. doStart queues her way
 * to the seat and the first clip, posts the sticky bench event and subscribes to requests and
 * responses; doFinish undoes both. Each onReset does one of three things: it starts her home (only
 * once), it starts a dozing duet with a grandpa who answers 1, or it queues another idle clip.
 * stateMachine is set by each BenchAnim start and cleared when she leaves, and it feeds the
 * sitting check.
 */
package grandma

import app.behavior.pets.ProfileYawnBehavior
import app.grandpa.GrandpaBench
import app.scene.BenchSleepLoop
import app.scene.BenchSleepStart
import app.scene.DualActorScript
import app.state.AnimationCommand
import app.state.FinishState
import app.state.SpawnAction
import app.state.WaitDoorState
import events.EventBus
import geom.Point
import spine.SpineActor
import kotlin.reflect.KClass

/**
 * Grandma leaves the house, sits on the bench (node 34) and idles there; duets (BenchSleepLoop,
 * BenchSleepStart, LieDownPetting, MonaLisaArtist) queue her bench clips through BenchAnim. After
 * [sitTime] seconds, or on rain, she gets up and goes home. While she is out, "grandma_bench" is set
 * (the dog and the cat come to her); sitting idle she answers the yawning cat (which then starts the
 * petting scene with her) and asks a dozing grandpa beside her, dozing off with him when he answers 1.
 */
open class GrandmaBench(side: Int = 0) : GrandmaActivity("grandma_bench"), EventBus.EventListener {

    init {
        // A side given here wins over the default exit side (startDirection).
        if (side != 0) startDirection = side
    }

    /** Marks the time she sits on the bench (Grandma.isInActiveState). */
    class ActiveState

    /** Which state the bench scene is in; null until she sits. */
    class StateMachine {
        var currentStateClass: KClass<*>? = null
    }

    val stateMachine = StateMachine()

    /**
     * Set once, when she starts home; every later onReset then queues nothing.
     */
    private var leaving = false
    /**
     * Cleared just before each request and read right after it, so only an answer given during
     * that post counts.
     */
    private var grandpaAnswer: EventBus.Event? = null

    /** Grandma's actor, whose depth the petting scene sets. */
    val displayObject: SpineActor
        get() = getSpineActor()

    /** Sitting idle, with no duet of her own, before her time on the bench is up. */
    private val sitting: Boolean
        get() = stateMachine.currentStateClass == ActiveState::class && getAiFunction() == null && getElapsedTime() <= sitTime

    /**
     * Seconds of elapsed time. With 120, an onReset at 121 seconds sends her home.
     */
    protected open val sitTime = 120f

    /** One bench clip, played once; while it plays she is sitting. */
    inner class BenchAnim(animName: String) : AnimationCommand(animName) {
        /**
         * Marks her as sitting before the clip plays, also when a duet queues a bench clip.
         */
        override fun start() {
            stateMachine.currentStateClass = ActiveState::class
            super.start()
        }
    }

    override fun doStart() {
        super.doStart()
        setDirection(1)
        val seat = Point(getVillageArena().benchController.getSeatOffset(getSpineActor()), 65f)
        // Flag 1 places her on the seat at once; otherwise SpawnAction walks her there from the
        // door.
        if (hasFlag(1)) {
            setPositionToNodeWithOffset(BENCH_NODE, seat)
        } else {
            exitHome(startDirection)
            enqueue(SpawnAction(BENCH_NODE, seat))
        }
        enqueue(BenchAnim("bench/idle"))
        getSceneTimeline().post(EventBus.Event("grandma_bench", this, sticky = true))
        getSceneTimeline().addListener("interaction_request", this)
        getSceneTimeline().addListener("interaction_response", this)
    }

    override fun doFinish() {
        getSceneTimeline().removeEvent("grandma_bench")
        getSceneTimeline().removeListener(this)
        super.doFinish()
    }

    /**
     * A grandpa's response is only stored for onReset; a yawning cat gets answer 1 only while she
     * is sitting.
     */
    override fun onEvent(event: Any) {
        val e = event as EventBus.Event
        if (e.name == "interaction_response" && e.sender is GrandpaBench) grandpaAnswer = e
        if (e.name == "interaction_request" && e.sender is ProfileYawnBehavior && sitting) {
            getSceneTimeline().post(EventBus.Event("interaction_response", this, 1))
        }
    }

    override fun onReset() {
        super.onReset()
        if (!leaving && (getElapsedTime() > sitTime || getSceneTimeline().isSet("rain"))) {
            leaving = true
            // Cleared so that no cat is answered on her way home.
            stateMachine.currentStateClass = null
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createHomeEnterState())
            enqueue(FinishState())
        } else if (!leaving) {
            grandpaAnswer = null
            // No request is posted during a duet or after sitTime, so grandpa stays null.
            if (sitting) getSceneTimeline().post(EventBus.Event("interaction_request", this))
            val grandpa = grandpaAnswer?.takeIf { it.value == 1 }?.sender as? GrandpaBench
            if (grandpa != null) {
                // He is falling asleep (his sleep-start clip) or already in his sleep loop.
                val mode = DualActorScript.StartMode.BOTH
                // His track-0 clip picks the duet: he is still falling asleep, or he is already in
                // the loop.
                val fallingAsleep = grandpa.spineActor.trackAnimationNames[0] == "bench/bench_sleep_start"
                startActivity(if (fallingAsleep) BenchSleepStart(grandpa, this, mode) else BenchSleepLoop(grandpa, this, mode))
                return
            }
            enqueue(BenchAnim("bench/idle"))
        }
    }

    companion object {
        const val BENCH_NODE = 34

        /**
         * The sitting state as a value, for `GrandmaBenchActivity.ActiveState::class` (Grandma.kt):
         * through a type alias only the companion is reachable, and its class is ActiveState.
         */
        val ActiveState = ActiveState()

        /**
         * The dozing loop is listed twice so it plays two rounds; sleepAnims returns this same
         * array each time.
         */
        private val sleepClips = arrayOf("bench/sleep_start", "bench/sleep_idle", "bench/sleep_idle", "bench/sleep_finish")

        /** Falling asleep, two dozing loops, waking up. */
        fun sleepAnims(): Array<String> = sleepClips
    }
}

/** The bench scene under the name Grandma uses. */
typealias GrandmaBenchActivity = GrandmaBench

/** The milking scene under the name Grandma uses. */
typealias MilkCowActivity = GrandmaMilkCow
