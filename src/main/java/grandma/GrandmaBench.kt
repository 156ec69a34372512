package grandma

import app.state.AnimationCommand
import app.state.FinishState
import app.state.SpawnAction
import app.state.WaitDoorState
import geom.Point
import kotlin.reflect.KClass

/**
 * Grandma leaves the house, sits on the bench (node 34) and idles there; duets (BenchSleepLoop,
 * BenchSleepStart, LieDownPetting, MonaLisaArtist) queue her bench clips through BenchAnim. After
 * [sitTime] seconds, or on rain, she gets up and goes home.
 */
open class GrandmaBench(side: Int = 0) : GrandmaActivity("grandma_bench") {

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

    private var leaving = false

    protected open val sitTime = 120f

    /** One bench clip, played once; while it plays she is sitting. */
    inner class BenchAnim(animName: String) : AnimationCommand(animName) {
        override fun start() {
            stateMachine.currentStateClass = ActiveState::class
            super.start()
        }
    }

    override fun doStart() {
        super.doStart()
        setDirection2(1)
        val seat = Point(getVillageArena().benchController.getSeatOffset(getSpineActor()), 65f)
        if (hasFlag(1)) {
            setPositionToNodeWithOffset(BENCH_NODE, seat)
        } else {
            exitHome(startDirection)
            enqueue(SpawnAction(BENCH_NODE, seat))
        }
        enqueue(BenchAnim("bench/idle"))
    }

    override fun onReset() {
        super.onReset()
        if (!leaving && (getElapsedTime() > sitTime || getSceneTimeline().isSet("rain"))) {
            leaving = true
            stateMachine.currentStateClass = null
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createHomeEnterState())
            enqueue(FinishState())
        } else if (!leaving) {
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

        private val sleepClips = arrayOf("bench/sleep_start", "bench/sleep_idle", "bench/sleep_idle", "bench/sleep_finish")

        /** Falling asleep, two dozing loops, waking up. */
        fun sleepAnims(): Array<String> = sleepClips
    }
}

/** The bench scene under the name Grandma uses. */
typealias GrandmaBenchActivity = GrandmaBench

/** The milking scene under the name Grandma uses. */
typealias MilkCowActivity = GrandmaMilkCow
