/*
 * Runs a two-actor scripted activity in which grandpa and the dog take alternate steps, and each
 * round ends in a randomly chosen mood. chooseNextRound picks GOOD_BOY or BAD_BOY with equal odds
 * once the round is past 0, and a GOOD_BOY pick marks the activity stopped. The two build methods
 * share the step counter. The grandpa side acts only on odd steps and the dog side only on even
 * ones, and each advances the step by one, so the calls alternate between them. Both sides queue
 * the same mood animation, with its prefix chosen cross-wise from the actor's name, and each runs
 * the final check once stopped.
 */
package app.scene

import action.ActionContext
import spine.SpineActor
import app.behavior.scene.Dog
import app.behavior.scene.DogScript
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBase
import app.state.ClearTrackAction
import rs.core.severe
import village.ScriptSpineActor
import village.animal.script.PoseType
import kotlin.random.Random

class SausageScript(
    grandpa: GrandpaActor,
    dog: Dog,
) : PetActivity("dog_eats_sausage", grandpa, dog) {
    /**
     * Uses StickPlayScript's base X (120) as the walk distance, so both activities walk the same
     * distance.
     */
    init {
        setWalkDistance(
            StickPlayScript.getBaseX()
        )
    }

    enum class BehaviorState {
        IDLE,
        GOOD_BOY,
        BAD_BOY
    }

    /**
     * Stays IDLE through round 0 because chooseNextRound only rolls a mood when the round is above
     * 0. IDLE queues nothing in playMoodAnimation.
     */
    private var mood = BehaviorState.IDLE

    override fun onStart() {
    }

    private fun moveAhead(script: SausageScript, context: ActionContext) {
        script.getDog().setWorldZ(script.getSpotZ() + 1f)
    }

    private fun moveBack(script: SausageScript, context: ActionContext) {
        script.getDog().setWorldZ(script.getSpotZ() - 1f)
    }

    /**
     * Both moods clear the track and then queue the start and wait clips under the resolved
     * prefix. BAD_BOY plays bad_eat instead of good_eat and adds a ded_angry clip after it.
     */
    private fun playMoodAnimation(r: ScriptSpineActor) {
        val sugarAnimation = resolveSugarAnimation(r.getSpineActor())

        when (mood) {
            BehaviorState.GOOD_BOY -> {
                r.enqueue(ClearTrackAction())
                r.playAnimationWait("$sugarAnimation/start")
                r.playAnimationWait("$sugarAnimation/wait")
                r.playAnimationWait("$sugarAnimation/good_eat")
            }

            BehaviorState.BAD_BOY -> {
                r.enqueue(ClearTrackAction())
                r.playAnimationWait("$sugarAnimation/start")
                r.playAnimationWait("$sugarAnimation/wait")
                r.playAnimationWait("$sugarAnimation/bad_eat")
                r.playAnimationWait("$sugarAnimation/ded_angry")
            }

            BehaviorState.IDLE -> {}
        }
    }

    /**
     * Maps an actor's name to the other actor's prefix; for example, an actor named grandpa gets
     * dog/sugar. getValue throws for any other name.
     */
    private fun resolveSugarAnimation(actor: SpineActor): String {
        val animationMap =
            mapOf(
                "grandpa" to "dog/sugar",
                "dog" to "grandpa/sugar"
            )
        return animationMap.getValue(actor.requireName())
    }

    override fun buildGrandpaScript(s: ScriptSpineActor) {
        require(s is GrandpaBase) // things are done cross-wise

        // grandpa and dog take turns by step parity
        if (getStep() % 2 == 0) {
            return
        }

        // Advancing the step flips the parity so the next call is served by the dog side; for
        // example, step 3 runs grandpa and leaves step 4.
        setStep(getStep() + 1)
        // Round 0 only idles, before any mood has been rolled.
        if (getRound() == 0) {
            runGrandpaIdleTask(s)
            return
        }

        playMoodAnimation(s)
        if (mood == BehaviorState.GOOD_BOY) {
            s.enqueue(ClearTrackAction())
            s.playAnimationWait("dog/stick_play/pet_1")
        }

        // Within this class only a GOOD_BOY pick sets stopped, so a BAD_BOY round does not reach
        // the final check through this class's own logic.
        if (isStopped()) {
            runFinalCheck(s)
        }
    }

    override fun buildDogScript(s: ScriptSpineActor) {
        require(s is DogScript) { severe("not ScriptDog, s=$s") }

        if (getStep() % 2 != 0) {
            return
        }

        setStep(getStep() + 1)
        if (getRound() == 0) {
            runIdleTask(s)
            s.setPose(PoseType.SIT)
            return
        }

        // The dog is moved one unit ahead of the spot before sitting. On GOOD_BOY it is moved one
        // unit behind the spot before standing for the pet clip. Queuing these as callbacks keeps
        // the moves in order with the animations.
        s.queueCallback { moveAhead(this, it) }
        s.setPose(PoseType.SIT)

        playMoodAnimation(s)
        if (mood == BehaviorState.GOOD_BOY) {
            s.queueCallback { moveBack(this, it) }
            s.setPose(PoseType.STAND)

            // pet dog 1
            s.enqueue(ClearTrackAction())
            s.playAnimation("human/pet/pet_1")
        }

        if (isStopped()) {
            runFinalCheck(s)
        }
    }

    override fun chooseNextRound() {
        if (getRound() > 0) {
            run {
                val choice = Random.nextFloat()
                // Equal odds: a roll of 0.42 gives GOOD_BOY, and 0.5 or more gives BAD_BOY.
                mood = if (choice < 0.5f) BehaviorState.GOOD_BOY else BehaviorState.BAD_BOY
            }

            if (mood == BehaviorState.GOOD_BOY) {
                setStopped(true)
            }
        }
    }

    companion object
}
