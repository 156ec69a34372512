/*
 * Plays a one-shot bench nap for grandpa (A) and grandma (B). Each side queues four sleep
 * animations and then leaves. Grandma's pseudo-depth is pinned one above grandpa's world Z while
 * the scene runs, and onFinish clears it.
 */
package app.scene

import village.ScriptSpineActor
import app.state.GoneState
import app.state.SetAnimation
import grandma.GrandmaBench
import app.grandpa.GrandpaBench

class BenchSleepStart(a: ScriptSpineActor, b: ScriptSpineActor, startNow: DualActorScript.StartMode) : DualActorScript(a, b, startNow) {
    override fun onFinish() {
        scriptB().actor().pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBench)
        // Indices 0..3 are read, so GrandpaBench.sleepAnims() needs at least four entries; grandpa
        // alone gets the extra bench_sleep_finish clip.
        for (i in 0..3) {
            s.enqueue(s.BenchAnim(GrandpaBench.sleepAnims()[i]))
            s.enqueue(SetAnimation())
        }
        s.enqueue(s.BenchAnim("bench/bench_sleep_finish"))
        s.enqueue(SetAnimation())
        s.enqueue(GoneState())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        // This callback is queued before the type check, so it is already in grandma's queue when
        // the check runs.
        s.enqueueCallback {
            s.actor().pseudoZ = scriptA().spineActor().worldZ + 1f
        }
        require(s is GrandmaBench)
        for (i in 0..3) {
            s.enqueue(s.BenchAnim(GrandmaBench.sleepAnims()[i]))
            s.enqueue(SetAnimation())
        }
        // Grandma has no finish clip: the second SetAnimation follows the last sleep step
        // directly.
        s.enqueue(SetAnimation())
        s.enqueue(GoneState())
    }
}
