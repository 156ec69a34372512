/*
 * Plays the dog (A) lying beside a bench and being petted by whichever human sits there (B). Each
 * dog think queues a petting round chosen by `human`, then idles and waits a second. The bench
 * side counts `step` down and then ends. Once `finished` is set, the dog's next think only inserts
 * its exit.
 */
package app.scene

import village.Human
import village.ScriptSpineActor
import app.state.GoneState
import app.state.SetAnimation
import app.state.WaitAction
import app.behavior.scene.DogScript
import grandma.GrandmaBench
import app.grandpa.GrandpaBench

class LieDownPetting(a: ScriptSpineActor, b: ScriptSpineActor, human: Human) : DualActorScript(a, b, DualActorScript.StartMode.BOTH) {
    /**
     * Compared by identity: only GRANDPA and GRANDMA pick a bench script type, and any other value
     * leaves just the SetAnimation queued in thinkingB.
     */
    private val human: Human
    private var step: Int
    private var finished = false
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is DogScript)
        if (finished) {
            // `insert` on the action queue is used here and on the bench side instead of enqueue
            // for the exit.
            s.actionQueue().insert(GoneState())
            return
        }
        s.enqueue(SetAnimation())
        s.enqueue(app.behavior.scene.BoneState(true))
        // Anything other than Human.GRANDPA gets the grandma petting clip.
        s.enqueue(s.DogAnim(if (human === Human.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        s.enqueue(s.DogAnim("idle/lie_default"))
        s.enqueue(WaitAction(1000L))
    }

    override fun thinkingB(s: ScriptSpineActor) {
        // step starts at 1, so B queues one petting, then queues GoneState and marks finished.
        // After that, A's next think only inserts GoneState.
        if (step != 0) {
            step -= 1
            s.enqueue(SetAnimation())
            if (human === Human.GRANDPA) {
                // `check` throws IllegalStateException when the bench actor does not match
                // `human`, whereas thinkingA's `require` throws IllegalArgumentException.
                check(s is GrandpaBench)
                s.enqueue(s.BenchAnim("bench/pet_dog"))
            } else if (human === Human.GRANDMA) {
                check(s is GrandmaBench)
                s.enqueue(s.BenchAnim("bench/pet_dog"))
            }
        } else {
            s.actionQueue().insert(GoneState())
            finished = true
        }
    }

    init {
        this.human = human
        step = 1
    }
}
