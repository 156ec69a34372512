/*
 * Sets up a grandpa-and-dog scene: thinkingA builds grandpa's command queue and thinkingB builds
 * the dog's, and each actor runs its queued steps in order. In debug builds grandpa runs the
 * fourth phase and the dog the second, and the closing steps are left out. Otherwise each runs its
 * normal phase and then queues a queue clear and a callback that cancels its spine actor and
 * resets its state.
 */
package app.scene

import app.behavior.scene.Dog
import app.state.ClearQueue
import app.state.SetAnimation
import app.state.SetDepthState
import platform.Platform
import village.ScriptSpineActor
import village.animal.script.GoTargetScript
import village.animal.script.PoseType
import app.behavior.scene.DogScript
import yo.nativeland.village.grandpa.Grandpa
import app.grandpa.GrandpaBase

class DogSausageScript(
    grandpa: Grandpa,
    dog: Dog
) : PetActivity("dog_eats_sausage", grandpa, dog) {

    init {
        setWalkDistance(120f)
    }

    override fun onStart() {
    }

    override fun onFinish() {
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBase)

        s.apply {
            enqueue(SetDepthState(false))
            // Bit 0 of flags marks the pet as in frame. Grandpa whistles for the dog only when
            // that bit is clear.
            val petInFrame = (flags and 1u) != 0u
            if (!petInFrame) {
                playAnimation("dog/whistle")
            }
            if (Platform.isDebug) {
                runFourthPhase(s)
                // return@apply leaves only the apply block, so on this path neither the ClearQueue
                // nor the cancel-and-reset callback is queued.
                return@apply
            }
            runThirdPhase(s)
            enqueue(ClearQueue())
            enqueue(SetDepthState(false))
            queueCallback {
                spineActor.cancel()
                resetState()
            }
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is DogScript) { "not DogScript, s=$s" }
        s.apply {
            setPose(PoseType.STAND)
            enqueue(SetAnimation("walk"))
            startActivity(GoTargetScript(DogWalkAction()))
            if (Platform.isDebug) {
                runSecondPhase(s)
                return@apply
            }
            runFirstPhase(s)
            enqueue(ClearQueue())
            queueCallback {
                spineActor.cancel()
                resetState()
            }
        }
    }
}
