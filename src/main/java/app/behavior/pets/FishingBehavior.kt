/*
 * Drives a cat through fishing from its per-tick loop, and stops as soon as the event bus has no
 * fishing entry. While fishing, the cat sits and waits in one-second steps. Once a fishing_sleep
 * entry exists and more than 60000 clock units have passed since the landscape's last time, it
 * either asks for an interaction or plays the steal-and-eat routine, with even odds. Events arrive
 * through onEvent and are ignored until the callback queued by onActivate enables fishing, and
 * also while the routine holds fishingPaused.
 */
package app.behavior.pets

import action.ActionContext
import app.scene.FishingSleepScript
import app.state.FinishState
import app.state.AnimationCommand
import events.EventBus
import kotlin.random.Random
import util.MathUtil
import rs.core.mpLog
import time.Clock
import village.ScriptSpineActor
import app.state.TurnCommand
import village.animal.script.PoseType
import yo.nativeland.village.cat.Cat

/**
 * Cat state machine for fishing.
 */
class FishingBehavior : CatScript(), EventBus.EventListener {
    /**
     * Set only by the callback queued in onActivate, so any event that arrives before that queued
     * step runs is dropped.
     */
    private var fishingEnabled = false
    /**
     * True from markFishing to finishFishing, that is, while the steal sequences play;
     * handleInteractionEvent ignores every event during that time.
     */
    private var fishingPaused = false
    private var interactionResult = 0
    private var interactionTarget: ScriptSpineActor? = null

    /**
     * Removes every subscription before finishing, so no more events reach a script that is
     * ending.
     */
    private fun standAndIdle() {
        eventBus.removeAll(this)
        setPose(PoseType.STAND)
        enqueue(FinishState())
    }

    /**
     * Order matters: markFishing and finishFishing are queued as callbacks around the three
     * sequences, so the pause covers exactly those steps; the tail then enqueues a disabled Sit
     * script, stands, turns and sits again.
     */
    private fun runFishingRoutine() {
        queueCallback { markFishing(it) }
        playSequence("grandpa/fisher/to_bucket")
        playSequence("grandpa/fisher/fishing_steal")
        playSequence("grandpa/fisher/eat_fish")
        queueCallback { finishFishing(it) }
        val sit = Sit()
        sit.isEnabled = false
        enqueueScript(sit)
        setPose(PoseType.STAND)
        // getDirection is read here while steps are being queued, before the queued finishFishing
        // flips the direction.
        val turn = TurnCommand(getDirection())
        turn.setFlag(true)
        enqueue(turn)
        setPose(PoseType.SIT)
    }

    private fun markFishing(@Suppress("UNUSED_PARAMETER") it: ActionContext) {
        fishingPaused = true
        worldContext.landscape.setStealTime(Clock.now())
    }

    private fun finishFishing(@Suppress("UNUSED_PARAMETER") it: ActionContext) {
        setDirection(MathUtil.opposite(getDirection()))
        worldContext.landscape.setPose(PoseType.STAND)
        fishingPaused = false
    }

    private fun enableFishing(@Suppress("UNUSED_PARAMETER") it: ActionContext) {
        fishingEnabled = true
    }

    /**
     * The result is reset to 0 and read straight after dispatch, so only a response handled within
     * the dispatch counts; a value of 1 walks the cat to the bucket and then starts
     * FishingSleepScript with the reported target.
     */
    private fun requestInteraction(): Boolean {
        interactionResult = 0
        eventBus.dispatch(EventBus.Event("interaction_request", this, getTaskQueue()))
        val result = interactionResult == 1
        if (result) {
            val target = checkNotNull(interactionTarget)
            playSequence("grandpa/fisher/to_bucket")
            queueCallback { startInteraction(this, target, it) }
        }
        return result
    }

    private fun startInteraction(
        behavior: FishingBehavior,
        target: ScriptSpineActor,
        @Suppress("UNUSED_PARAMETER") it: ActionContext,
    ) {
        behavior.startChild(FishingSleepScript(behavior, target))
    }

    override fun tick() {
        if (!eventBus.contains("fishing")) {
            standAndIdle()
            return
        }
        if (eventBus.contains("fishing_sleep") &&
            Clock.now() - worldContext.landscape.getLastTime() > 60000L
        ) {
            // Even split: a draw of 0.3 asks for an interaction and 0.7 runs the routine; tick
            // returns either way, and a refused request queues nothing on this tick.
            if (Random.nextFloat() < 0.5f) {
                requestInteraction()
                return
            }
            runFishingRoutine()
            return
        }
        playAnimation("sit/default")
        delay(1000L)
    }

    override fun onEnterState() {
        worldContext.landscape.setPose(PoseType.STAND)
    }

    protected override fun onExit() {
        eventBus.removeAll(this)
    }

    override fun onEvent(e: Any) {
        handleInteractionEvent(e as EventBus.Event)
    }

    override fun subscribe() {
        eventBus.add("interaction_response", this)
        eventBus.add("fishing", this)
        eventBus.add("fishing_success", this)
    }

    override fun onActivate() {
        setPose(PoseType.SIT)
        queueCallback { enableFishing(it) }
    }

    fun handleInteractionEvent(event: EventBus.Event) {
        if (!fishingEnabled || fishingPaused) {
            return
        }
        when (event.name()) {
            "interaction_response" -> {
                interactionResult = event.value()
                interactionTarget = event.target()
            }

            "fishing_success" -> {
                mpLog("cat, event: ${event.name()}")
                // Clearing the queue drops any pending steps, so the success animation is the next
                // command to play.
                commandQueue.clear()
                addCommand(AnimationCommand("grandpa/fisher/fishing_success").also {
                    it.setFlag(true)
                })
            }
        }
    }

    companion object
}
