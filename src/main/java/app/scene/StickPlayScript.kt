/*
 * Runs a randomized stick-throwing game between grandpa and the dog, built round by round from
 * shared fields. chooseNextRound rolls the round type and the flags for forced release, petting,
 * fail-fast and stopping, and first carries the last forced-release flag into
 * previousForcedRelease. The two build methods then read those fields to queue matching animations
 * on each actor. Animations are chosen cross-wise: the grandpa-side builder queues dog clips and
 * the dog-side builder queues grandpa clips. Two inner commands toggle the stick's visibility by
 * frame during pickup and drop, and queued callbacks attach, detach or reposition the dog between
 * clips.
 */
package app.scene

import action.ActionContext
import spine.SpineActor
import app.behavior.scene.Dog
import app.behavior.scene.DogScript
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBase
import app.state.AnimationCommand
import app.state.ClearTrackAction
import app.state.SetLoopingAction
import geom.Point
import math.directionSign
import rs.core.severe
import village.ScriptSpineActor
import village.createStick
import kotlin.random.Random

/**
 * Handles scripted stick-throwing game with Dog
 */
class StickPlayScript(
    grandpa: GrandpaActor,
    dog: Dog,
) : PetActivity("play_dog_stick", grandpa, dog) {
    enum class State {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK
    }

    /**
     * Created once per instance from the scene's props and returned by getStick, which the inner
     * commands use to toggle visibility.
     */
    private val stickSprite = getScene().getProps().createStick()

    /**
     * Starts IDLE, which queues nothing. chooseNextRound replaces it with one of the two play
     * states.
     */
    private var state: State = State.IDLE

    /**
     * Value of forcedRelease in the previous round
     */
    private var previousForcedRelease = false

    /**
     * Rolled each round with 30% odds. When set, petting is forced off, and the catch sequence
     * plays the forced release clips instead of dropping the stick.
     */
    private var forcedRelease = false

    /**
     * Chooses the single run_for_stick_fail_fast clip over the run-out and run-back pair. Only the
     * THROW_BRING_BACK branch of the dog-side builder reads it.
     */
    private var failFast = false

    private var petting = false

    /**
     * Only rolled on a stopping round. When set, the stop path runs an extra phase on each actor
     * before its final check.
     */
    private var longPlay = false

    init {
        setWalkDistance(BASE_X)
    }

    /**
     * Shows the stick once the drop animation is past frame 20
     */
    inner class DropStickAction :
        AnimationCommand("grandpa/stick_play/drop_stick") {
        init {
            onUpdate { showStickLate(this, this@StickPlayScript) }
        }

        private fun showStickLate(action: DropStickAction, script: StickPlayScript) {
            val trackEntries = action.getScript().getSpineActor().getTracks()
            val t = checkNotNull(trackEntries[0]).trackTime
            // Track time is scaled by 30 per second into a frame number. For example, 0.7 becomes
            // frame 21, so the stick is visible from frame 21 on. Track 0 must exist, or
            // checkNotNull throws.
            val frameNum = (t * 30f).toInt()
            script.getStick().setVisible(frameNum > 20)
        }
    }

    private inner class PickupStickAction(
        animName: String,
    ) : AnimationCommand(animName) {
        init {
            onUpdate { hideStickEarly(this, this@StickPlayScript) }
        }

        private fun hideStickEarly(action: PickupStickAction, script: StickPlayScript) {
            val trackEntries = action.getScript().getSpineActor().getTracks()
            val t = checkNotNull(trackEntries[0]).trackTime
            val frameNum = (t * 30f).toInt()
            // The inverse of DropStickAction: the stick stays visible while the frame is below 20.
            // For example, 0.5 gives frame 15 and keeps it shown, while 0.7 gives 21 and hides it.
            script.getStick().setVisible(frameNum < 20)
        }
    }

    /**
     * Position of stick relative to grandpa's spot
     */
    private fun stickPosition(): Point =
        Point(
            getSpotX() +
                    directionSign(getDirection()) *
                    STICK_OFFSET.getCoords()[0],
            getSpotZ() + STICK_OFFSET.getCoords()[1]
        )

    /**
     * Queued by the dog-side builder after the run clips. With a forced release only the release
     * clip plays. Otherwise the stick is dropped, and if petting was rolled the dog is moved one
     * unit behind the spot for the pet clip and then returned to the spot.
     */
    private fun playCatchSequence(r: ScriptSpineActor) {
        // grandpa's catch\bring_back sequence

        if (forcedRelease) {
            r.enqueue(ClearTrackAction())
            r.playAnimation("grandpa/stick_play/forced_stick_release")
        } else {
            r.enqueue(DropStickAction())
            if (petting) {
                r.enqueue(ClearTrackAction())
                // bring him behind
                r.queueCallback { moveBehind(this, it) }
                r.playAnimation("human/pet/pet_1")
                // move back to front
                r.queueCallback { moveToFront(this, it) }
            }
        }
    }

    private fun moveBehind(script: StickPlayScript, context: ActionContext) {
        script.getDog().setWorldZ(script.getSpotZ() - 1f)
    }

    private fun moveToFront(script: StickPlayScript, context: ActionContext) {
        script.getDog().setWorldZ(script.getSpotZ())
    }

    /**
     * Counterpart of the catch sequence, queued by the grandpa-side builder. It queues nothing
     * when neither forced release nor petting was rolled.
     */
    private fun playDogReturnAnim(r: ScriptSpineActor) {
        if (forcedRelease) {
            r.enqueue(ClearTrackAction())
            // The dog is attached to grandpa with offset -106 for the forced release animation.
            // detachDog detaches it again once the animation has finished.
            r.queueCallback { attachDog(this, it) }
            r.playAnimationWait("dog/stick_play/forced_stick_release")
            r.queueCallback { detachDog(this, it) }
        } else if (petting) {
            r.enqueue(ClearTrackAction())
            r.playAnimationWait("dog/stick_play/pet_1")
        }
    }

    private fun attachDog(script: StickPlayScript, context: ActionContext) {
        script.getGrandpa().attachActor(script.getDog(), -106f)
    }

    private fun detachDog(script: StickPlayScript, context: ActionContext) {
        script.getGrandpa().detachActor(script.getDog())
    }

    /**
     * enables and positions the stick
     */
    fun showStick() {
        // Places the stick at stickPosition: 55 units from the spot along X, signed by the facing
        // direction, and 2 units along Z. For example, spot X 300 with a sign of -1 gives X 245.
        val stick = getScene().getProps().requireStick { }
        stick.setWorldPositionXZ(stickPosition())
        stick.setVisible(true)
    }

    override fun buildGrandpaScript(s: ScriptSpineActor) {
        require(s is GrandpaBase)
        // There is no parity check here, unlike SausageScript: each call advances the step, and
        // round 0 only idles.
        setStep(getStep() + 1)
        if (getRound() == 0) {
            runGrandpaIdleTask(s)
            return
        }

        when (state) {
            State.THROW_BRING_BACK -> {
                s.enqueue(SetLoopingAction(false))
                s.enqueue(ClearTrackAction())
                // The pickup clip is skipped after a forced-release round, because that round's
                // catch sequence queued no DropStickAction.
                if (!previousForcedRelease) s.enqueue(
                    PickupStickAction("dog/stick_play/pickup_stick")
                )
                s.playAnimation("dog/stick_play/throw_stick")
                s.enqueue(
                    AnimationCommand(
                        if (Random.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"
                    )
                )
                playDogReturnAnim(s)
            }

            // The fake throw plays its own clip and a laugh before the real throw, so this state
            // queues more clips than THROW_BRING_BACK.
            State.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.enqueue(ClearTrackAction())
                if (!previousForcedRelease) {
                    s.enqueue(PickupStickAction("dog/stick_play/pickup_stick"))
                }
                s.playAnimationWait("dog/stick_play/throw_stick_fake")
                s.enqueue(AnimationCommand("dog/stick_play/laugh"))
                s.enqueue(SetLoopingAction(false))
                s.enqueue(ClearTrackAction())
                s.playAnimation("dog/stick_play/throw_stick")
                s.playAnimation("dog/stick_play/happy")
                playDogReturnAnim(s)
            }

            State.IDLE -> {}
        }

        // In a long play this side runs the third phase and the dog side runs the first phase,
        // each before its own final check.
        if (isStopped()) {
            if (longPlay) {
                runThirdPhase(s)
            }
            runFinalCheck(s)
        }
    }

    override fun buildDogScript(s: ScriptSpineActor) {
        require(s is DogScript) { severe("not ScriptDog, s=$s") }
        setStep(getStep() + 1)
        if (getRound() == 0) {
            runIdleTask(s)
            return
        }
        when (state) {
            State.THROW_BRING_BACK -> {
                // grandpa's waiting animation
                s.playAnimation("grandpa/stick_play/default_to_waiting")
                s.enqueue(ClearTrackAction())
                if (!previousForcedRelease) {
                    // wait only if the previous round had no forced release
                    s.playAnimationWait("grandpa/stick_play/waiting_2")
                }
                // throwing the stick
                if (failFast) {
                    s.playAnimationWait("grandpa/stick_play/run_for_stick_fail_fast")
                } else {
                    // Without fail-fast, the run out and the run back with the stick both finish
                    // before the catch sequence.
                    s.playAnimationWait("grandpa/stick_play/run_for_stick")
                    s.playAnimationWait("grandpa/stick_play/run_back_with_stick")
                }

                playCatchSequence(s)
            }

            State.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.enqueue(ClearTrackAction())
                s.playAnimation("grandpa/stick_play/default_to_waiting")
                if (!previousForcedRelease) {
                    s.playAnimationWait("grandpa/stick_play/waiting_2")
                }
                // Fake-throw sequence: running for nothing and getting angry, then the jump bite.
                // This mirrors the other builder's throw_stick_fake followed by throw_stick.
                s.playAnimation("grandpa/stick_play/run_for_nothing")
                s.playAnimation("grandpa/stick_play/angry_for_nothing")
                s.enqueue(ClearTrackAction())
                s.playAnimation("grandpa/stick_play/jump_bite_stick")
                s.playAnimation("grandpa/stick_play/jump_bite_stick_back_fast")

                playCatchSequence(s)
            }

            State.IDLE -> {}
        }

        if (isStopped()) {
            if (longPlay) {
                runFirstPhase(s)
            }
            runFinalCheck(s)
        }
    }

    override fun chooseNextRound() {
        // Saves last round's flag before re-rolling. It is skipped while state is still IDLE, so
        // the first round sees previousForcedRelease as false.
        if (state != State.IDLE) previousForcedRelease = forcedRelease
        // 70% odds of THROW_BRING_BACK and 30% of the fake throw.
        state = if (Random.nextFloat() < 0.7f) {
            State.THROW_BRING_BACK
        } else {
            State.FAKE_THROW_JUMP_CATCH_BRING_BACK
        }
        forcedRelease = Random.nextFloat() < 0.3f
        // Petting requires no forced release, so its odds are 0.7 × 0.3 = 21% before the stop roll
        // below can force it on.
        petting = !forcedRelease && Random.nextFloat() < 0.3f
        failFast = Random.nextFloat() < 0.3f
        // A stop happens with about 0.7 × 0.125 ≈ 8.75% odds per round and always turns petting
        // on. longPlay also needs a round above 3 and a further 50% roll.
        if (!forcedRelease && Random.nextFloat() < 0.125f) {
            petting = true
            setStopped(true)
            longPlay = getRound() > 3 && Random.nextFloat() < 0.5f
        }
    }

    fun getStick(): SpineActor = stickSprite

    companion object {

        /**
         * Also passed to SausageScript through getBaseX, which uses it as its walk distance.
         */
        private val BASE_X = 120f

        private val MAX_RANGE = 517f

        /**
         * stickPosition mirrors the X part by the facing direction and adds the Z part as is.
         */
        private val STICK_OFFSET = Point(55f, 2f)

        fun getBaseX(): Float = BASE_X
    }
}
